// Stand-in for JEI's IRecipeManager: adds, hides, unhides and looks up recipes and categories at runtime.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.List;
import mezz.jei.api.recipe.types.IRecipeType;

public interface IRecipeManager {
    <T> void addRecipes(IRecipeType<T> recipeType, List<T> recipes);

    <T> IRecipeLookup<T> createRecipeLookup(IRecipeType<T> recipeType);

    IRecipeCategoriesLookup createRecipeCategoryLookup();

    <T> void hideRecipes(IRecipeType<T> recipeType, Collection<T> recipes);

    <T> void unhideRecipes(IRecipeType<T> recipeType, Collection<T> recipes);

    void hideRecipeCategory(IRecipeType<?> recipeType);

    void unhideRecipeCategory(IRecipeType<?> recipeType);
}
