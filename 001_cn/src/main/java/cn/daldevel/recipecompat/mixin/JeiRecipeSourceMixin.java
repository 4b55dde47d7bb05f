/*
 * Replaces JEI's "recipe by" tooltip line for recipe ids that RecipeSourceNames chooses to
 * override, and names the source it supplies instead. For all other recipe ids the head injection
 * returns early and JEI writes its normal line.
 */
package cn.daldevel.recipecompat.mixin;

import cn.daldevel.recipecompat.RecipeSourceNames;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.helpers.IModIdHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.Internal;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mezz.jei.library.gui.recipes.OutputSlotTooltipCallback", remap = false)
public abstract class JeiRecipeSourceMixin {
	@Shadow(remap = false)
	@Final
	private Identifier recipeId;

	@Inject(method = "addRecipeBy", at = @At("HEAD"), cancellable = true, remap = false)
	private void daldevelRecipeSource(ITooltipBuilder tooltip, ITypedIngredient<?> ingredient, CallbackInfo callback) {
		if (!RecipeSourceNames.override(recipeId)) {
			return;
		}
		IModIdHelper modIdHelper = Internal.getJeiRuntime().getJeiHelpers().getModIdHelper();
		// Honors JEI's show-mod-name setting. When that setting is off, no line is added, but the
		// original method is still cancelled below.
		if (modIdHelper.isDisplayingModNameEnabled()) {
			tooltip.add(Component.translatable("jei.tooltip.recipe.by", RecipeSourceNames.source(modIdHelper, recipeId))
					.withStyle(ChatFormatting.GRAY));
		}
		// Cancelling stops JEI from adding its own line as well, so the tooltip shows at most one
		// source line.
		callback.cancel();
	}
}
