/*
 * Applies an ItemCatalogPayload to JEI. It registers catalog items JEI does not yet list, adds
 * composting recipes, and adds fuel recipes read from item model data, then verifies the result.
 * Static fields keep the installed payload and exactly what was added, so clear can hide or remove
 * those same objects later, while forget resets them without touching JEI. Items are identified by
 * the string stored under craftengine:id in their custom data. apply throws IllegalStateException
 * if a catalog id is no longer indexed or an input-focus lookup cannot find a compost recipe.
 */
package cn.daldevel.recipecompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.vanilla.IJeiCompostingRecipe;
import mezz.jei.api.recipe.vanilla.IJeiFuelingRecipe;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

final class CatalogJeiSupport {
    /**
     * installed is compared by reference in apply. added holds only the stacks this class put into
     * JEI, never ones JEI already listed.
     */
    private static ItemCatalogPayload installed; private static List<ItemStack> added = List.of();
    private static List<IJeiCompostingRecipe> recipes = List.of();
    private static List<IJeiFuelingRecipe> fuels = List.of();

    private record FuelRecipe(ItemStack stack, int ticks) implements IJeiFuelingRecipe {
        @Override public List<ItemStack> getInputs() { return List.of(stack); } @Override public int getBurnTime() { return ticks; }
    }


    /**
     * Only stacks with a craftengine:id count. Reads the first model-data string that starts with
     * daldevel:fuel_ticks=, so daldevel:fuel_ticks=1600 gives 1600. Zero, a negative value, a
     * value above 200000 or a non-number gives 0, and later matching strings are not examined.
     */
    static int fuelTicks(ItemStack stack) {
        if (id(stack) == null) return 0; CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA); if (data == null) return 0;
        for (String value : data.strings()) if (value.startsWith("daldevel:fuel_ticks=")) {
            try { int ticks = Integer.parseInt(value.substring("daldevel:fuel_ticks=".length())); return ticks > 0 && ticks <= 200_000 ? ticks : 0; }
            catch (NumberFormatException ignored) { return 0; }
        }
        return 0;
    }
    private record CompostRecipe(Identifier id, ItemStack stack, float chance) implements IJeiCompostingRecipe {
        @Override public List<ItemStack> getInputs() { return List.of(stack); }
        @Override public float getChance() { return chance; }
        /**
         * The uid is derived from the recipe id's namespace and path under a compost/ prefix.
         */
        @Override public Identifier getUid() { return Identifier.fromNamespaceAndPath("daldevel_client_compat", "compost/" + id.getNamespace() + "/" + id.getPath()); }
    }

    /**
     * Returns null when the stack has no custom data, or when the key is missing or not a string
     * tag.
     */
    static String id(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA); if (data == null) return null;
        return data.copyTag().get("craftengine:id") instanceof StringTag string ? string.value() : null;
    }

    static void apply(IJeiRuntime runtime, ItemCatalogPayload payload) {
        // Returns early only for the very same payload object; otherwise the previous install is
        // undone first.
        if (installed == payload || payload == null) return; clear(runtime);
        IIngredientManager manager = runtime.getIngredientManager();
        Set<String> baseline = new HashSet<>();
        // baseline holds the ids JEI already lists. The next line's filter adds into the same set,
        // so an id appearing twice in the payload is added to JEI only once.
        manager.getAllItemStacks().forEach(stack -> { String id = id(stack); if (id != null) baseline.add(id); });
        added = payload.items().stream().filter(item -> baseline.add(item.id().toString())).map(ItemCatalogPayload.Entry::stack).toList();
        if (!added.isEmpty()) manager.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, added);
        recipes = payload.composting().stream().<IJeiCompostingRecipe>map(recipe -> new CompostRecipe(recipe.id(), recipe.stack(), recipe.chance())).toList();
        if (!recipes.isEmpty()) runtime.getRecipeManager().addRecipes(RecipeTypes.COMPOSTING, recipes);
        fuels = payload.items().stream().filter(item -> fuelTicks(item.stack()) > 0).<IJeiFuelingRecipe>map(item -> new FuelRecipe(item.stack(), fuelTicks(item.stack()))).toList();
        // The same fuel recipes go into all three furnace fuel categories, and clear hides them
        // from all three.
        if (!fuels.isEmpty()) { runtime.getRecipeManager().addRecipes(RecipeTypes.SMELTING_FUEL, fuels); runtime.getRecipeManager().addRecipes(RecipeTypes.SMOKING_FUEL, fuels); runtime.getRecipeManager().addRecipes(RecipeTypes.BLASTING_FUEL, fuels); }
        // Set before the checks below. If one of them throws, a later apply with this same object
        // returns early, and clear can still undo the recorded additions.
        installed = payload;
        // Every catalog item must still be indexed under its CraftEngine id.
        Set<String> identities = new HashSet<>();
        manager.getAllItemStacks().forEach(stack -> { String id = id(stack); if (id != null) identities.add(id); });
        if (!payload.items().stream().allMatch(item -> identities.contains(item.id().toString()))) throw new IllegalStateException("JEI catalog lost CE identity");
        for (IJeiCompostingRecipe recipe : recipes) {
            IFocus<ItemStack> focus = runtime.getJeiHelpers().getFocusFactory().createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, recipe.getInputs().getFirst());
            // Reference comparison: the lookup must return this exact recipe object.
            if (runtime.getRecipeManager().createRecipeLookup(RecipeTypes.COMPOSTING).limitFocus(List.of(focus)).get().noneMatch(candidate -> candidate == recipe))
                throw new IllegalStateException("JEI compost lookup lost " + recipe.getUid());
        }
        RecipeCompatClient.LOG.info("CE catalog/compost JEI verification PASS: {} public CE items, {} newly indexed, {} native compost recipes (U lookup)", payload.items().size(), added.size(), recipes.size());
    }

    /**
     * Hides recipes and removes stacks only as far as the fields record them, then resets the
     * fields; with a null runtime it only resets them.
     */
    static void clear(IJeiRuntime runtime) {
        if (runtime != null) {
            if (!recipes.isEmpty()) runtime.getRecipeManager().hideRecipes(RecipeTypes.COMPOSTING, recipes);
            if (!fuels.isEmpty()) { runtime.getRecipeManager().hideRecipes(RecipeTypes.SMELTING_FUEL, fuels); runtime.getRecipeManager().hideRecipes(RecipeTypes.SMOKING_FUEL, fuels); runtime.getRecipeManager().hideRecipes(RecipeTypes.BLASTING_FUEL, fuels); }
            if (!added.isEmpty()) runtime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, added);
        }
        forget();
    }
    static void forget() { installed = null; added = List.of(); recipes = List.of(); fuels = List.of(); }
}
