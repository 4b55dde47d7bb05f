// Stand-in for JEI's IJeiFuelingRecipe.
package mezz.jei.api.recipe.vanilla;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public interface IJeiFuelingRecipe {
    List<ItemStack> getInputs();

    int getBurnTime();
}
