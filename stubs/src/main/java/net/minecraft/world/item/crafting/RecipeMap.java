// Stand-in for Minecraft's RecipeMap: the recipes the server synchronized.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;

public record RecipeMap(List<RecipeHolder<?>> recipes) {
    public Collection<RecipeHolder<?>> values() { return recipes; }
}
