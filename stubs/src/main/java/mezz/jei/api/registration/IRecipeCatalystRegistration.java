// Stand-in for JEI's IRecipeCatalystRegistration: the stations shown beside a category.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface IRecipeCatalystRegistration {
    void addCraftingStation(IRecipeType<?> recipeType, ItemLike... ingredients);

    void addCraftingStation(IRecipeType<?> recipeType, ItemStack... ingredients);
}
