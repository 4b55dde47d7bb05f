// Stand-in for Minecraft's Recipe: a recipe and how the recipe book shows it.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public interface Recipe<T extends RecipeInput> {
    List<RecipeDisplay> display();

    record CommonInfo(boolean showNotification) {
    }
}
