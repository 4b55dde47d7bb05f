// Stand-in for Minecraft's cooking recipes (smelting, smoking, campfire, blasting: one class in the stand-in).
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public class AbstractCookingRecipe implements Recipe<RecipeInput> {
    private final Ingredient input;
    private final ItemStackTemplate result;

    public AbstractCookingRecipe(Ingredient input, ItemStackTemplate result) {
        this.input = input;
        this.result = result;
    }

    @Override
    public List<RecipeDisplay> display() {
        // Shapeless here; the game uses a furnace display.
        return List.of(new ShapelessCraftingRecipeDisplay(List.of(SlotDisplay.of(input)),
                new SlotDisplay.ItemStackSlotDisplay(result), SlotDisplay.Empty.INSTANCE));
    }
}
