// Stand-in for JEI's IJeiCompostingRecipe.
package mezz.jei.api.recipe.vanilla;

import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public interface IJeiCompostingRecipe {
    List<ItemStack> getInputs();

    float getChance();

    Identifier getUid();
}
