// Stand-in for JEI's IRecipeGuiLogic: the recipe screen's state.
package mezz.jei.gui.recipes;

public interface IRecipeGuiLogic {
}
