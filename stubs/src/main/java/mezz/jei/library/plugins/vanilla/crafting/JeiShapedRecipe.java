// Stand-in for JEI's JeiShapedRecipe: a shaped crafting recipe JEI builds for display. As in JEI, it is a
// CraftingRecipe and not a ShapedRecipe.
package mezz.jei.library.plugins.vanilla.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class JeiShapedRecipe implements CraftingRecipe {
    private final ShapedRecipePattern pattern;
    private final List<SlotDisplay> displays;
    private final ItemStackTemplate result;

    public JeiShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, List<SlotDisplay> displays, ItemStackTemplate result) {
        this.pattern = pattern;
        this.displays = List.copyOf(displays);
        this.result = result;
    }

    @Override
    public List<RecipeDisplay> display() {
        return List.of(new ShapedCraftingRecipeDisplay(pattern.width(), pattern.height(), displays,
                new SlotDisplay.ItemStackSlotDisplay(result), SlotDisplay.Empty.INSTANCE));
    }
}
