/*
 * Reports the lifecycle of JEI's recipes screen to CookingFocusDiagnostics. Each show(List) call
 * is bracketed by begin and finished, and each open() call by opening and opened. None of these
 * injections cancels or changes JEI's behavior. The screen instance is passed as the correlating
 * key, and isOpen is passed as a supplier so the diagnostics can read the open state when they
 * need it.
 */
package cn.daldevel.recipecompat.mixin;

import cn.daldevel.recipecompat.CookingFocusDiagnostics;

import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.gui.recipes.IRecipeGuiLogic;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mezz.jei.gui.recipes.RecipesGui", remap = false)
public abstract class RecipeFocusDiagnosticsMixin {
	@Shadow(remap = false)
	@Final
	private IRecipeGuiLogic logic;

	@Shadow(remap = false)
	public abstract boolean isOpen();

	/**
	 * Runs before JEI applies the focuses, so begin sees the logic and the requested focuses in
	 * their prior state.
	 */
	@Inject(method = "show(Ljava/util/List;)V", at = @At("HEAD"), remap = false)
	private void daldevelUsesDiagnostic(List<IFocus<?>> focuses, CallbackInfo callback) {
		CookingFocusDiagnostics.begin(this, logic, focuses);
	}

	/**
	 * A RETURN injection fires only on a normal return, so if show throws, finished is not called.
	 */
	@Inject(method = "show(Ljava/util/List;)V", at = @At("RETURN"), remap = false)
	private void daldevelUsesReturned(List<IFocus<?>> focuses, CallbackInfo callback) {
		CookingFocusDiagnostics.finished(this, this::isOpen);
	}

	@Inject(method = "open()V", at = @At("HEAD"), remap = false)
	private void daldevelUsesOpening(CallbackInfo callback) {
		CookingFocusDiagnostics.opening(this, this::isOpen);
	}

	@Inject(method = "open()V", at = @At("RETURN"), remap = false)
	private void daldevelUsesOpened(CallbackInfo callback) {
		CookingFocusDiagnostics.opened(this, this::isOpen);
	}
}
