// Stand-in for JEI's RecipeTransferErrorTooltip: an error shown as the "+" button's tooltip (or an internal error).
package mezz.jei.common.transfer;

import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import net.minecraft.network.chat.Component;

public record RecipeTransferErrorTooltip(Type getType, Component message) implements IRecipeTransferError {
}
