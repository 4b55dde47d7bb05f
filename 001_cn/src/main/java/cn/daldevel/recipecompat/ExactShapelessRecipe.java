/*
 * Shapeless crafting recipe that keeps the ingredient matching of ShapelessRecipe but reports its
 * own slot displays and result from display(), with the crafting table as station.
 */
package cn.daldevel.recipecompat;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** Shapeless recipe whose display uses the given exact slot displays and result. */
final class ExactShapelessRecipe extends ShapelessRecipe {
	private final List<SlotDisplay> exactDisplays;
	private final ItemStackTemplate exactResult;

	ExactShapelessRecipe(
			Recipe.CommonInfo common,
			CraftingRecipe.CraftingBookInfo book,
			ItemStackTemplate result,
			List<Ingredient> ingredients,
			List<SlotDisplay> displays
	) {
		super(common, book, result, ingredients);
		// Copied at construction, so later changes to the caller's list do not change the display;
		// List.copyOf also rejects null elements.
		exactDisplays = List.copyOf(displays);
		exactResult = result;
	}

	/**
	 * Builds a fresh one-element list on each call from the stored displays rather than from the
	 * ingredients.
	 */
	@Override
	public List<RecipeDisplay> display() {
		return List.of(new ShapelessCraftingRecipeDisplay(
				exactDisplays,
				new SlotDisplay.ItemStackSlotDisplay(exactResult),
				new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)
		));
	}
}
