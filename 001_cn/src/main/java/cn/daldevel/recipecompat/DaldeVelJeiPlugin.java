/*
 * Installs server-supplied recipe data into a live JEI runtime. It builds exact crafting holders
 * and five cooking kinds plus pot, cutting and serving entries from RecipeCompatClient.data, then
 * hides the native recipes those payload entries duplicate by id. All state is static and shared
 * between the JEI callbacks and apply(): the runtime, the installed payload, the built crafting
 * holders, an id map back to server ids, and undo actions for hidden originals. apply() rebuilds
 * only when nonce or generation change, proves JEI holds the exact objects, and on any failure
 * calls clear(), which hides what was added, unhides originals and resets the state.
 */
package cn.daldevel.recipecompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.library.plugins.vanilla.crafting.JeiShapedRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.display.SlotDisplay;

@JeiPlugin
public final class DaldeVelJeiPlugin implements IModPlugin {
    /**
     * The five cooking types share the Cooking payload class; the int given to each Cooking
     * category and the kind filter in cooking() pair them as 0 smelting, 1 smoking, 2 campfire, 3
     * blasting, 4 skillet.
     */
    static final IRecipeType<RecipeCompatPayload.Cooking> SMELTING =
            IRecipeType.create("daldevel_client_compat", "smelting", RecipeCompatPayload.Cooking.class);
    static final IRecipeType<RecipeCompatPayload.Cooking> SMOKING =
            IRecipeType.create("daldevel_client_compat", "smoking", RecipeCompatPayload.Cooking.class);
    static final IRecipeType<RecipeCompatPayload.Cooking> CAMPFIRE =
            IRecipeType.create("daldevel_client_compat", "campfire", RecipeCompatPayload.Cooking.class);
    static final IRecipeType<RecipeCompatPayload.Cooking> BLASTING =
            IRecipeType.create("daldevel_client_compat", "blasting", RecipeCompatPayload.Cooking.class);
    static final IRecipeType<RecipeCompatPayload.Cooking> SKILLET =
            IRecipeType.create("daldevel_client_compat", "skillet", RecipeCompatPayload.Cooking.class);
    static final IRecipeType<RecipeCompatPayload.Pot> POT =
            IRecipeType.create("daldevel_client_compat", "cooking_pot", RecipeCompatPayload.Pot.class);
    static final IRecipeType<RecipeCompatPayload.Cut> CUT =
            IRecipeType.create("daldevel_client_compat", "cutting_board", RecipeCompatPayload.Cut.class);
    static final IRecipeType<RecipeCompatPayload.Serving> SERVING =
            IRecipeType.create("daldevel_client_compat", "feast_serving", RecipeCompatPayload.Serving.class);
    static final IRecipeType<AnimalFoodPayload.Entry> ANIMAL_FOOD =
            IRecipeType.create("daldevel_client_compat", "animal_food", AnimalFoodPayload.Entry.class);
    /**
     * Categories unhidden on install and hidden again by clear(); ANIMAL_FOOD is not among them,
     * so its visibility is left to AnimalFoodJeiSupport.
     */
    private static final List<IRecipeType<?>> CUSTOM_TYPES = List.of(
            SMELTING, SMOKING, CAMPFIRE, BLASTING, SKILLET, POT, CUT, SERVING
    );

    /**
     * Null whenever JEI has no runtime; apply() and refreshDuplicates() then do nothing.
     */
    private static IJeiRuntime runtime;
    /**
     * Payload whose recipes are in JEI; apply() compares its nonce and generation with new data to
     * decide between a refresh and a full rebuild.
     */
    private static RecipeCompatPayload installed;
    /**
     * The very holder instances handed to JEI, kept so clear() can hide those same objects and
     * hideOriginalCrafting() can skip them by identity.
     */
    private static List<RecipeHolder<CraftingRecipe>> exactCrafting = List.of();
    /**
     * Synthetic exact ids mapped to the payload's own recipe ids; filled by crafting() and emptied
     * on every reset.
     */
    private static final Map<Identifier, Identifier> serverRecipeIds = new HashMap<>();
    /**
     * One undo action per batch of hidden originals; clear() runs them to make the native recipes
     * visible again.
     */
    private static final List<Runnable> restoreOriginals = new ArrayList<>();
    /**
     * Identity set, so each native recipe object is hidden and recorded once even when
     * refreshDuplicates() runs repeatedly; equal but distinct objects are still tracked
     * separately.
     */
    private static final Set<Object> hiddenOriginals =
            Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public Identifier getPluginUid() {
        return Identifier.fromNamespaceAndPath("daldevel_client_compat", "recipe_semantics");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(
                new RecipeCompatCategories.Cooking(guiHelper, SMELTING, 0),
                new RecipeCompatCategories.Cooking(guiHelper, SMOKING, 1),
                new RecipeCompatCategories.Cooking(guiHelper, CAMPFIRE, 2),
                new RecipeCompatCategories.Cooking(guiHelper, BLASTING, 3),
                new RecipeCompatCategories.Cooking(guiHelper, SKILLET, 4),
                new RecipeCompatCategories.Pot(guiHelper),
                new RecipeCompatCategories.Cut(guiHelper),
                new RecipeCompatCategories.Serving(guiHelper),
                new RecipeCompatCategories.AnimalFood(guiHelper)
        );
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        DaldeVelTransferHandlers.register(registration);
    }

    /**
     * Gives back the payload id behind an exact holder id, or the argument unchanged for any other
     * id, such as a native recipe's.
     */
    static Identifier serverRecipeId(Identifier recipeId) {
        return serverRecipeIds.getOrDefault(recipeId, recipeId);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Vanilla stations are always added; pot, cutting and skillet stations come from the
        // payload and are registered only if it had arrived before JEI asked for catalysts.
        registration.addCraftingStation(SMELTING, Items.FURNACE);
        registration.addCraftingStation(SMOKING, Items.SMOKER);
        registration.addCraftingStation(CAMPFIRE, Items.CAMPFIRE, Items.SOUL_CAMPFIRE);
        registration.addCraftingStation(BLASTING, Items.BLAST_FURNACE);
        RecipeCompatPayload data = RecipeCompatClient.data;
        if (data != null) {
            registration.addCraftingStation(POT, data.potStation());
            registration.addCraftingStation(CUT, data.cutStation());
            registration.addCraftingStation(SKILLET, data.skilletStation());
        }
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // State of a previous runtime is dropped without running its undo actions, because those
        // closures hold that runtime's recipe manager.
        CookingFocusDiagnostics.reset();
        // A new runtime must verify the exact recipes again before they count as verified.
        RecipeCompatClient.invalidateVerifiedRecipes();
        runtime = jeiRuntime;
        CatalogJeiSupport.forget();
        AnimalFoodJeiSupport.forget();
        installed = null;
        exactCrafting = List.of();
        serverRecipeIds.clear();
        restoreOriginals.clear();
        hiddenOriginals.clear();
        apply();
    }

    @Override
    public void onRuntimeUnavailable() {
        // Same reset as on availability, but no apply(): without a runtime there is nothing to
        // install into or unhide.
        RecipeCompatClient.invalidateVerifiedRecipes();
        CatalogJeiSupport.forget();
        AnimalFoodJeiSupport.forget();
        runtime = null;
        installed = null;
        exactCrafting = List.of();
        serverRecipeIds.clear();
        restoreOriginals.clear();
        hiddenOriginals.clear();
    }

    static void apply() {
        // The payload stays in RecipeCompatClient.data and is installed later from
        // onRuntimeAvailable.
        if (runtime == null) {
            return;
        }
        RecipeCompatPayload data = RecipeCompatClient.data;
        // No payload means anything installed is withdrawn.
        if (data == null) {
            clear();
            return;
        }
        if (installed != null
                && data.nonce() == installed.nonce()
                && data.generation() == installed.generation()) {
            // Same payload already installed: only re-hide duplicates and re-apply the catalog.
            refreshDuplicates();
            try {
                applyCatalog(data);
            } catch (RuntimeException | LinkageError exception) {
                // A catalog that fails verification rolls the install back, as on first install.
                clear();
                throw exception;
            }
            RecipeCompatClient.acknowledge(data);
            return;
        }
        // The previous install is undone first, so its recipes are hidden and its originals
        // restored before new ones go in.
        clear();
        try {
            IRecipeManager recipes = runtime.getRecipeManager();
            // All crafting holders and cooking lists are built before JEI is touched, so a build
            // failure, such as an empty shapeless slot in carrier(), leaves JEI unchanged.
            List<RecipeHolder<CraftingRecipe>> crafting = data.crafting().stream()
                    .map(recipe -> crafting(recipe, data))
                    .toList();
            List<RecipeCompatPayload.Cooking> smelting = cooking(data, 0);
            List<RecipeCompatPayload.Cooking> smoking = cooking(data, 1);
            List<RecipeCompatPayload.Cooking> campfire = cooking(data, 2);
            List<RecipeCompatPayload.Cooking> blasting = cooking(data, 3);
            List<RecipeCompatPayload.Cooking> skillet = cooking(data, 4);

            // Assigned before addRecipes so that if adding fails partway, the catch's clear()
            // still finds and hides whatever was added.
            exactCrafting = crafting;
            installed = data;
            recipes.addRecipes(RecipeTypes.CRAFTING, crafting);
            recipes.addRecipes(SMELTING, smelting);
            recipes.addRecipes(SMOKING, smoking);
            recipes.addRecipes(CAMPFIRE, campfire);
            recipes.addRecipes(BLASTING, blasting);
            recipes.addRecipes(SKILLET, skillet);
            recipes.addRecipes(POT, data.pots());
            recipes.addRecipes(CUT, data.cuts());
            recipes.addRecipes(SERVING, data.servings());
            // Undoes the hideRecipeCategory calls made by an earlier clear().
            CUSTOM_TYPES.forEach(recipes::unhideRecipeCategory);

            // Prove the exact objects JEI accepted before the duplicate-removal pass.
            verifyRegistered(RecipeTypes.CRAFTING, crafting);
            verifyRegistered(SMELTING, smelting);
            verifyRegistered(SMOKING, smoking);
            verifyRegistered(CAMPFIRE, campfire);
            verifyRegistered(BLASTING, blasting);
            verifyRegistered(SKILLET, skillet);
            verifyRegistered(POT, data.pots());
            verifyRegistered(CUT, data.cuts());
            verifyRegistered(SERVING, data.servings());

            // Hide the original duplicates, then check the exact crafting recipes are still visible.
            refreshDuplicates();
            verifyRegistered(RecipeTypes.CRAFTING, crafting);
            // The output lookup test runs against the state after hiding, as players will see it.
            verifyOutputFocus(crafting, data);
            RecipeCompatClient.LOG.info("Visible crafting after native duplicate removal: {}",
                    recipes.createRecipeLookup(RecipeTypes.CRAFTING).get().count());
            RecipeCompatClient.LOG.info(
                    "Registered exact DaldeVel JEI data: {} crafting, {} cooking, {} pot, {} cutting, {} serving; generation {}",
                    crafting.size(), data.cooking().size(), data.pots().size(),
                    data.cuts().size(), data.servings().size(), data.generation()
            );
            applyCatalog(data);
            CookingFocusDiagnostics.registered(runtime, data);
            // Acknowledged only once every step, catalog included, has succeeded.
            RecipeCompatClient.acknowledge(data);
        } catch (RuntimeException | LinkageError exception) {
            RecipeCompatClient.LOG.error(
                    "DaldeVel JEI registration failed; restoring original recipe visibility",
                    exception
            );
            // The failure is logged and swallowed here, unlike the same-payload branch, which
            // rethrows after rolling back.
            clear();
        }
    }

    /**
     * A catalog that does not match is left as it is, while missing or mismatched animal-food data
     * is actively cleared from JEI.
     */
    private static void applyCatalog(RecipeCompatPayload data) {
        // Item catalog and animal-food payloads are applied only when their generation and nonce
        // match the recipe payload.
        ItemCatalogPayload catalog = RecipeCompatClient.catalog;
        if (catalog != null
                && catalog.nonce() == data.nonce()
                && catalog.generation() == data.generation()) {
            CatalogJeiSupport.apply(runtime, catalog);
        }
        AnimalFoodPayload animals = RecipeCompatClient.animalFoods;
        if (animals != null
                && animals.nonce() == data.nonce()
                && animals.generation() == data.generation()) {
            AnimalFoodJeiSupport.apply(runtime, animals);
        } else {
            AnimalFoodJeiSupport.clear(runtime);
        }
    }

    /**
     * Safe to call again: hiddenOriginals skips objects already hidden, so only newly appeared
     * duplicates form a new batch. Skillet, kind 4, has no native JEI type and is never hidden
     * here.
     */
    static void refreshDuplicates() {
        if (runtime == null || installed == null) {
            return;
        }
        hideOriginalCrafting(idsCrafting(installed.crafting()));
        hideNativeCooking(RecipeTypes.SMELTING, idsCooking(installed, 0));
        hideNativeCooking(RecipeTypes.SMOKING, idsCooking(installed, 1));
        hideNativeCooking(RecipeTypes.CAMPFIRE_COOKING, idsCooking(installed, 2));
        hideNativeCooking(RecipeTypes.BLASTING, idsCooking(installed, 3));
    }

    /**
     * Also works with nothing installed or no runtime; the static state is reset in every case.
     */
    static void clear() {
        CatalogJeiSupport.clear(runtime);
        AnimalFoodJeiSupport.clear(runtime);
        // Drop verified recipes before touching JEI state.
        RecipeCompatClient.invalidateVerifiedRecipes();
        if (runtime != null) {
            IRecipeManager recipes = runtime.getRecipeManager();
            if (!exactCrafting.isEmpty()) {
                recipes.hideRecipes(RecipeTypes.CRAFTING, exactCrafting);
            }
            if (installed != null) {
                // cooking() filters installed.cooking() without copying elements, so these are the
                // same Cooking objects that apply() added.
                hideIfAny(recipes, SMELTING, cooking(installed, 0));
                hideIfAny(recipes, SMOKING, cooking(installed, 1));
                hideIfAny(recipes, CAMPFIRE, cooking(installed, 2));
                hideIfAny(recipes, BLASTING, cooking(installed, 3));
                hideIfAny(recipes, SKILLET, cooking(installed, 4));
                hideIfAny(recipes, POT, installed.pots());
                hideIfAny(recipes, CUT, installed.cuts());
                hideIfAny(recipes, SERVING, installed.servings());
            }
            // Runs after our own recipes are hidden, so the native recipes come back in place of
            // the exact ones.
            restoreOriginals.forEach(Runnable::run);
            CUSTOM_TYPES.forEach(recipes::hideRecipeCategory);
        }
        installed = null;
        exactCrafting = List.of();
        serverRecipeIds.clear();
        restoreOriginals.clear();
        hiddenOriginals.clear();
    }

    private static <T> void hideIfAny(IRecipeManager recipes, IRecipeType<T> type, List<T> recipe) {
        if (!recipe.isEmpty()) {
            recipes.hideRecipes(type, recipe);
        }
    }

    /**
     * Keeps payload order; for example kind 2 yields the campfire entries in the order the payload
     * lists them.
     */
    private static List<RecipeCompatPayload.Cooking> cooking(RecipeCompatPayload data, int kind) {
        return data.cooking().stream().filter(recipe -> recipe.kind() == kind).toList();
    }

    /**
     * Identity comparison: JEI must return these exact instances, and an equal but distinct object
     * does not count. Empty lists skip the lookup.
     */
    private static <T> void verifyRegistered(IRecipeType<T> type, List<T> expected) {
        if (expected.isEmpty()) {
            return;
        }
        List<?> actual = runtime.getRecipeManager().createRecipeLookup(type).get().toList();
        Set<Object> identities = Collections.newSetFromMap(new IdentityHashMap<>());
        identities.addAll(actual);
        // Any missing instance throws, and apply()'s catch rolls the whole install back.
        if (!identities.containsAll(expected)) {
            throw new IllegalStateException("JEI rejected exact recipes for " + type.getUid());
        }
    }

    /// Exercise JEI's output-focus lookup against every exact crafting holder; each output must
    /// resolve to its exact new recipe.
    private static void verifyOutputFocus(
            List<RecipeHolder<CraftingRecipe>> recipes,
            RecipeCompatPayload payload
    ) {
        IRecipeManager manager = runtime.getRecipeManager();
        IFocusFactory focusFactory = runtime.getJeiHelpers().getFocusFactory();
        // Index i of recipes matches index i of payload.crafting() because apply() built the
        // holders by mapping that list in order.
        for (int i = 0; i < recipes.size(); i++) {
            IFocus<ItemStack> focus = focusFactory.createFocus(
                    RecipeIngredientRole.OUTPUT,
                    VanillaTypes.ITEM_STACK,
                    payload.crafting().get(i).result()
            );
            RecipeHolder<CraftingRecipe> expected = recipes.get(i);
            boolean found = manager.createRecipeLookup(RecipeTypes.CRAFTING)
                    .limitFocus(List.of(focus))
                    .get()
                    .anyMatch(actual -> actual == expected);
            if (!found) {
                throw new IllegalStateException(
                        "JEI output lookup lost recipe " + payload.crafting().get(i).id());
            }
        }
        RecipeCompatClient.LOG.info(
                "JEI output-focus lookup PASS: {} exact crafting recipes (R / left-click index)",
                recipes.size()
        );
    }

    /**
     * The filter's conditions run in order, so hiddenOriginals.add is reached only for matching
     * recipes that are not exact holders; only recipes actually hidden get recorded.
     */
    private static void hideOriginalCrafting(Set<Identifier> ids) {
        if (ids.isEmpty()) {
            return;
        }
        Set<RecipeHolder<CraftingRecipe>> exact =
                Collections.newSetFromMap(new IdentityHashMap<>());
        exact.addAll(exactCrafting);
        IRecipeManager manager = runtime.getRecipeManager();
        List<RecipeHolder<CraftingRecipe>> originals = manager.createRecipeLookup(RecipeTypes.CRAFTING)
                .get()
                .filter(recipe -> ids.contains(recipe.id().identifier())
                        && !exact.contains(recipe)
                        && hiddenOriginals.add(recipe))
                .toList();
        // Each non-empty batch gets its own undo closure holding this manager and this list.
        if (!originals.isEmpty()) {
            manager.hideRecipes(RecipeTypes.CRAFTING, originals);
            restoreOriginals.add(() -> manager.unhideRecipes(RecipeTypes.CRAFTING, originals));
        }
    }

    /**
     * No identity exclusion is needed here: exact cooking entries live in the custom types, never
     * in the native ones searched.
     */
    private static <T extends Recipe<?>> void hideNativeCooking(
            IRecipeType<RecipeHolder<T>> type,
            Set<Identifier> ids
    ) {
        if (ids.isEmpty()) {
            return;
        }
        IRecipeManager manager = runtime.getRecipeManager();
        List<RecipeHolder<T>> originals = manager.createRecipeLookup(type).get()
                .filter(recipe -> ids.contains(recipe.id().identifier())
                        && hiddenOriginals.add(recipe))
                .toList();
        if (!originals.isEmpty()) {
            manager.hideRecipes(type, originals);
            restoreOriginals.add(() -> manager.unhideRecipes(type, originals));
        }
    }

    private static Set<Identifier> idsCrafting(List<RecipeCompatPayload.Crafting> recipes) {
        Set<Identifier> ids = new HashSet<>();
        recipes.forEach(recipe -> ids.add(recipe.id()));
        return ids;
    }

    private static Set<Identifier> idsCooking(RecipeCompatPayload data, int kind) {
        Set<Identifier> ids = new HashSet<>();
        data.cooking().stream()
                .filter(recipe -> recipe.kind() == kind)
                .forEach(recipe -> ids.add(recipe.id()));
        return ids;
    }

    /**
     * Builds one exact crafting holder. Shaped recipes keep blank cells as Optional.empty in the
     * pattern; shapeless ones pass every slot to carrier(), which throws on an empty slot. The id
     * encodes source, generation and nonce, e.g. minecraft:bread at generation 3 with nonce 255
     * becomes daldevel_client_compat:exact/minecraft/bread/3/ff.
     */
    private static RecipeHolder<CraftingRecipe> crafting(
            RecipeCompatPayload.Crafting recipe,
            RecipeCompatPayload data
    ) {
        Recipe.CommonInfo common = new Recipe.CommonInfo(true);
        CraftingRecipe.CraftingBookInfo book =
                new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.MISC, "");
        ItemStackTemplate output = ItemStackTemplate.fromNonEmptyStack(recipe.result());
        CraftingRecipe result;
        if (recipe.shaped()) {
            List<Optional<Ingredient>> carriers = recipe.slots().stream()
                    .map(DaldeVelJeiPlugin::carrierOptional)
                    .toList();
            result = shaped(
                    new ShapedRecipePattern(recipe.width(), recipe.height(), carriers, Optional.empty()),
                    recipe.slots().stream().map(DaldeVelJeiPlugin::display).toList(),
                    output
            );
        } else {
            List<Ingredient> carriers = recipe.slots().stream().map(DaldeVelJeiPlugin::carrier).toList();
            List<SlotDisplay> displays = recipe.slots().stream().map(DaldeVelJeiPlugin::display).toList();
            result = new ExactShapelessRecipe(common, book, output, carriers, displays);
        }
        Identifier id = Identifier.fromNamespaceAndPath(
                "daldevel_client_compat",
                "exact/"
                        + recipe.id().getNamespace()
                        + "/"
                        + recipe.id().getPath()
                        + "/"
                        + data.generation()
                        + "/"
                        + Long.toUnsignedString(data.nonce(), 16)
        );
        serverRecipeIds.put(id, recipe.id());
        return holder(id, result);
    }

    /**
     * Two JeiShapedRecipe constructors are tried in turn, one taking the result as
     * ItemStackTemplate and one as SlotDisplay. If neither exists, the IllegalStateException
     * reaches apply()'s catch and the install is rolled back.
     */
    private static CraftingRecipe shaped(
            ShapedRecipePattern pattern,
            List<SlotDisplay> displays,
            ItemStackTemplate output
    ) {
        SlotDisplay outputDisplay = new SlotDisplay.ItemStackSlotDisplay(output);
        try {
            // Try the constructor taking an ItemStackTemplate result...
            return JeiShapedRecipe.class.getConstructor(
                    String.class, CraftingBookCategory.class, ShapedRecipePattern.class,
                    List.class, ItemStackTemplate.class
            ).newInstance("", CraftingBookCategory.MISC, pattern, displays, output);
        } catch (ReflectiveOperationException firstFailure) {
            try {
                // ...and fall back to the one taking a SlotDisplay result.
                return JeiShapedRecipe.class.getConstructor(
                        String.class, CraftingBookCategory.class, ShapedRecipePattern.class,
                        List.class, SlotDisplay.class
                ).newInstance("", CraftingBookCategory.MISC, pattern, displays, outputDisplay);
            } catch (ReflectiveOperationException secondFailure) {
                throw new IllegalStateException(secondFailure);
            }
        }
    }

    /**
     * An empty slot becomes Optional.empty, a blank cell of the shaped pattern.
     */
    private static Optional<Ingredient> carrierOptional(List<ItemStack> alternatives) {
        return alternatives.isEmpty() ? Optional.empty() : Optional.of(carrier(alternatives));
    }

    /**
     * Only each stack's item is kept for matching; count and components survive only in the slot
     * display.
     */
    private static Ingredient carrier(List<ItemStack> alternatives) {
        if (alternatives.isEmpty()) {
            throw new IllegalArgumentException("Empty carrier alternatives");
        }
        return Ingredient.of(alternatives.stream().map(ItemStack::getItem));
    }

    /**
     * An empty slot shows as Empty, one alternative is shown as itself, and several, e.g. two
     * plank stacks, become a Composite of two item displays.
     */
    private static SlotDisplay display(List<ItemStack> alternatives) {
        if (alternatives.isEmpty()) {
            return SlotDisplay.Empty.INSTANCE;
        }
        List<SlotDisplay> alternativesDisplay = alternatives.stream()
                .map(ItemStackTemplate::fromNonEmptyStack)
                .map(SlotDisplay.ItemStackSlotDisplay::new)
                .map(SlotDisplay.class::cast)
                .toList();
        return alternativesDisplay.size() == 1
                ? alternativesDisplay.getFirst()
                : new SlotDisplay.Composite(alternativesDisplay);
    }

    /**
     * The id is placed under the recipe registry key, which is what recipe.id().identifier() reads
     * back in the duplicate filters.
     */
    private static <T extends Recipe<?>> RecipeHolder<T> holder(Identifier id, T recipe) {
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe);
    }
}
