// Stand-in for JEI's IRecipeTransferError: why the "+" button cannot move a recipe's ingredients.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    Type getType();

    enum Type {
        INTERNAL, USER_FACING, COSMETIC
    }
}
