// Stand-in for JEI's IFocus: an ingredient looked up in one role (R shows recipes making it, U using it).
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IFocus<V> {
    ITypedIngredient<V> getTypedValue();

    RecipeIngredientRole getRole();
}
