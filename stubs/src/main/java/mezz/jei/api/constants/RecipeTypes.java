// Stand-in for JEI's RecipeTypes: the vanilla recipe kinds JEI shows itself.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.recipe.vanilla.IJeiCompostingRecipe;
import mezz.jei.api.recipe.vanilla.IJeiFuelingRecipe;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeTypes {
    public static final IRecipeType<RecipeHolder<CraftingRecipe>> CRAFTING = holder("crafting");
    public static final IRecipeType<RecipeHolder<AbstractCookingRecipe>> SMELTING = holder("furnace");
    public static final IRecipeType<RecipeHolder<AbstractCookingRecipe>> SMOKING = holder("smoking");
    public static final IRecipeType<RecipeHolder<AbstractCookingRecipe>> BLASTING = holder("blasting");
    public static final IRecipeType<RecipeHolder<AbstractCookingRecipe>> CAMPFIRE_COOKING = holder("campfire");
    public static final IRecipeType<IJeiCompostingRecipe> COMPOSTING = IRecipeType.create("minecraft", "compostable", IJeiCompostingRecipe.class);
    public static final IRecipeType<IJeiFuelingRecipe> SMELTING_FUEL = IRecipeType.create("minecraft", "fuel", IJeiFuelingRecipe.class);
    public static final IRecipeType<IJeiFuelingRecipe> SMOKING_FUEL = IRecipeType.create("minecraft", "smoking_fuel", IJeiFuelingRecipe.class);
    public static final IRecipeType<IJeiFuelingRecipe> BLASTING_FUEL = IRecipeType.create("minecraft", "blasting_fuel", IJeiFuelingRecipe.class);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> IRecipeType<T> holder(String path) {
        return IRecipeType.create("minecraft", path, (Class) RecipeHolder.class);
    }

    private RecipeTypes() {
    }
}
