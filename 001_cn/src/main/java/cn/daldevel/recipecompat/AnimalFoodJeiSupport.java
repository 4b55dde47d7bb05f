/*
 * Installs one AnimalFoodPayload's breeding and taming entries into JEI's animal-food category. A
 * static field, shared by apply, clear and forget, records the installed payload. apply removes
 * the previous entries, adds the new ones, and checks that an input-focus lookup on each entry's
 * own stack finds it. Any runtime or linkage failure hides the category again, and forget drops
 * the record without touching JEI.
 */
package cn.daldevel.recipecompat;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.world.item.ItemStack;

final class AnimalFoodJeiSupport {
    private static AnimalFoodPayload installed;

    static void apply(IJeiRuntime runtime, AnimalFoodPayload payload) {
        if (runtime == null || payload == null) return;
        // The installed payload is matched by nonce plus generation, not by object identity, so a
        // freshly decoded copy of the same payload is not added a second time.
        if (installed != null && installed.nonce() == payload.nonce() && installed.generation() == payload.generation()) return;
        clear(runtime);
        try {
            IRecipeManager manager = runtime.getRecipeManager();
            manager.addRecipes(DaldeVelJeiPlugin.ANIMAL_FOOD, payload.entries());
            // Set before the lookup check so that clear, called from the catch block, can hide the
            // entries that were just added.
            installed = payload;
            if (!payload.entries().isEmpty()) manager.unhideRecipeCategory(DaldeVelJeiPlugin.ANIMAL_FOOD);

            IFocusFactory focuses = runtime.getJeiHelpers().getFocusFactory();
            for (AnimalFoodPayload.Entry entry : payload.entries()) {
                IFocus<ItemStack> focus = focuses.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, entry.stack());
                // Compares by reference, so the lookup must return the exact Entry object that was
                // added; an equal copy would not count.
                if (manager.createRecipeLookup(DaldeVelJeiPlugin.ANIMAL_FOOD).limitFocus(List.of(focus)).get().noneMatch(candidate -> candidate == entry))
                    throw new IllegalStateException("JEI animal-food U lookup lost " + entry.recipeId());
            }
            RecipeCompatClient.LOG.info("JEI animal-food input-focus lookup PASS: {} server-authoritative breeding/taming entries, generation {}", payload.entries().size(), payload.generation());
        } catch (RuntimeException | LinkageError error) {
            RecipeCompatClient.LOG.error("Animal-food category failed; existing cooking/crafting recipes retained", error);
            clear(runtime);
        }
    }

    /**
     * With a null runtime only the record is dropped; otherwise the installed entries are hidden
     * first, then the whole category.
     */
    static void clear(IJeiRuntime runtime) {
        if (runtime != null) {
            IRecipeManager manager = runtime.getRecipeManager();
            if (installed != null && !installed.entries().isEmpty()) manager.hideRecipes(DaldeVelJeiPlugin.ANIMAL_FOOD, installed.entries());
            manager.hideRecipeCategory(DaldeVelJeiPlugin.ANIMAL_FOOD);
        }
        installed = null;
    }

    static void forget() { installed = null; }
}
