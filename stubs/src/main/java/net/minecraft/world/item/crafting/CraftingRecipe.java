// Stand-in for Minecraft's CraftingRecipe: a crafting-grid recipe.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<RecipeInput> {
    record CraftingBookInfo(CraftingBookCategory category, String group) {
    }
}
