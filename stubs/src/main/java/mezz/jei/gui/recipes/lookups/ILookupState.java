// Stand-in for JEI's ILookupState: the categories the recipe screen is showing.
package mezz.jei.gui.recipes.lookups;

import java.util.List;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface ILookupState {
    List<IRecipeCategory<?>> getRecipeCategories();
}
