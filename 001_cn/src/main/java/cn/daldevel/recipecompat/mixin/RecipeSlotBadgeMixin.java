/*
 * Suppresses JEI's candidates badge on recipe slots whose name starts with "fd-station/" while
 * ServerScope is active. All other slots draw their badge as usual.
 */
package cn.daldevel.recipecompat.mixin;

import com.renroren.mcvaddon.ServerScope;

import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mezz.jei.library.gui.ingredients.RecipeSlot", remap = false)
public abstract class RecipeSlotBadgeMixin {
	@Shadow(remap = false)
	public abstract Optional<String> getSlotName();

	@Inject(method = "drawCandidatesBadge", at = @At("HEAD"), cancellable = true, remap = false)
	private void hideWorkstationBadge(GuiGraphicsExtractor graphics, CallbackInfo callback) {
		// An unnamed slot becomes an empty string, which never has the prefix, so such a slot
		// keeps its badge.
		if (ServerScope.active() && getSlotName().orElse("").startsWith("fd-station/")) {
			callback.cancel();
		}
	}
}
