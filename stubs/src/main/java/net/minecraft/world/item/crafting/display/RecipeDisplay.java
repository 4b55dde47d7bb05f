// Stand-in for Minecraft's RecipeDisplay: what the recipe book shows of a recipe.
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
    SlotDisplay result();

    SlotDisplay craftingStation();
}
