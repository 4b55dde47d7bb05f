// Stand-in for JEI's IRecipeSlotView: one laid-out slot.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ItemStack> getItemStacks();

    boolean isEmpty();

    RecipeIngredientRole getRole();

    Optional<String> getSlotName();
}
