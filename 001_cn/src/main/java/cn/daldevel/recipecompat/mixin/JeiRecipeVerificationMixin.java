/*
 * Intercepts JEI's startup check of client recipes. If JEI reports synced recipes that are not
 * empty, the original check runs. Otherwise, if fallback recipes exist and RecipeCompatClient
 * accepts a deferred callback, the check is skipped for now and handed over as a runnable. The JEI
 * methods are found by reflection, so a JEI without them simply runs its own check.
 */
package cn.daldevel.recipecompat.mixin;

import cn.daldevel.recipecompat.RecipeCompatClient;

import java.lang.reflect.Method;
import java.util.Map;

import mezz.jei.common.Internal;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.crafting.RecipeMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mezz.jei.library.startup.JeiStarter", remap = false)
public abstract class JeiRecipeVerificationMixin {
	/**
	 * Calling this from the deferred lambda passes back through the head injector below, so the
	 * same conditions are evaluated again at that time.
	 */
	@Shadow
	private void verifyClientRecipes(Minecraft minecraft) {
		throw new AssertionError();
	}

	@Inject(method = "verifyClientRecipes", at = @At("HEAD"), cancellable = true)
	private void daldevel$verifyBridge(Minecraft minecraft, CallbackInfo callback) {
		try {
			Method hasRecipes = Internal.class.getMethod("hasClientSyncedRecipes");
			Method getRecipes = Internal.class.getMethod("getClientSyncedRecipes");
			// A null result from daldevel$emptyRecipes, meaning an unrecognised type, counts as
			// non-empty. The early return then lets the original check run.
			if (Boolean.TRUE.equals(hasRecipes.invoke(null))
					&& !Boolean.TRUE.equals(daldevel$emptyRecipes(getRecipes.invoke(null)))) {
				return;
			}
			Method hasFallback = Internal.class.getMethod("hasClientFallbackRecipes");
			// Cancels only when the deferral is accepted. A false return lets the original check
			// run immediately.
			if ((Boolean) hasFallback.invoke(null)
					&& RecipeCompatClient.deferNativeRecipeWarning(() -> this.verifyClientRecipes(minecraft))) {
				callback.cancel();
			}
		} catch (ReflectiveOperationException ignored) {
			// Without these JEI methods the original verification runs unchanged.
		}
	}

	@Unique
	private static Boolean daldevel$emptyRecipes(Object recipes) {
		if (recipes instanceof RecipeMap recipeMap) {
			return recipeMap.values().isEmpty();
		}
		if (recipes instanceof Map<?, ?> recipeMap) {
			return recipeMap.isEmpty();
		}
		return null;
	}
}
