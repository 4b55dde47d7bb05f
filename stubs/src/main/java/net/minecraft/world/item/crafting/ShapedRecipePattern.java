// Stand-in for Minecraft's ShapedRecipePattern: the width, height and row-major cells of a shaped recipe.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public record ShapedRecipePattern(int width, int height, List<Optional<Ingredient>> ingredients, Optional<Data> data) {
    public record Data(Map<Character, Ingredient> key, List<String> pattern) {
    }
}
