/*
 * Sends entry and exit events from JEI's recipe GUI logic for showFocus and setState to
 * CookingFocusDiagnostics. Head hooks pass the inputs: the recipe manager and focus group, or the
 * lookup state and click flag. Return hooks pass the boolean result. The logic instance is the
 * shared key that ties each head event to its return. No hook changes or cancels anything.
 */
package cn.daldevel.recipecompat.mixin;

import cn.daldevel.recipecompat.CookingFocusDiagnostics;

import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.gui.recipes.lookups.ILookupState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "mezz.jei.gui.recipes.RecipeGuiLogic", remap = false)
public abstract class RecipeGuiLogicDiagnosticsMixin {
	/**
	 * Shadowed so that logicHead can see which recipe manager the lookup will query.
	 */
	@Shadow(remap = false)
	@Final
	private IRecipeManager recipeManager;

	@Inject(method = "showFocus(Lmezz/jei/api/recipe/IFocusGroup;)Z", at = @At("HEAD"), remap = false)
	private void daldevelLogicHead(IFocusGroup focusGroup, CallbackInfoReturnable<Boolean> callback) {
		CookingFocusDiagnostics.logicHead(this, recipeManager, focusGroup);
	}

	@Inject(method = "showFocus(Lmezz/jei/api/recipe/IFocusGroup;)Z", at = @At("RETURN"), remap = false)
	private void daldevelLogicReturned(IFocusGroup focusGroup, CallbackInfoReturnable<Boolean> callback) {
		// getReturnValueZ reads the primitive boolean result directly. It runs only on a normal
		// return, not when showFocus throws.
		CookingFocusDiagnostics.logicReturned(this, callback.getReturnValueZ());
	}

	@Inject(method = "setState(Lmezz/jei/gui/recipes/lookups/ILookupState;Z)Z", at = @At("HEAD"), remap = false)
	private void daldevelStateHead(ILookupState state, boolean recipeMouseClick, CallbackInfoReturnable<Boolean> callback) {
		CookingFocusDiagnostics.stateHead(this, state, recipeMouseClick);
	}

	@Inject(method = "setState(Lmezz/jei/gui/recipes/lookups/ILookupState;Z)Z", at = @At("RETURN"), remap = false)
	private void daldevelStateReturned(ILookupState state, boolean recipeMouseClick, CallbackInfoReturnable<Boolean> callback) {
		// Paired with stateHead through the same logic instance.
		CookingFocusDiagnostics.stateReturned(this, callback.getReturnValueZ());
	}
}
