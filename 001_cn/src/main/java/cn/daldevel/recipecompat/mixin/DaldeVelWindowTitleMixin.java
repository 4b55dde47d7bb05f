/*
 * While ServerScope is active, rewrites the window title by replacing the leading "Minecraft" word
 * with a branded prefix. Titles that do not start with that word are left as they are.
 */
package cn.daldevel.recipecompat.mixin;

import com.renroren.mcvaddon.ServerScope;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class DaldeVelWindowTitleMixin {

	@Inject(method = "createTitle", at = @At("RETURN"), cancellable = true)
	private void daldevel$windowTitle(CallbackInfoReturnable<String> callback) {
		if (!ServerScope.active()) {
			return;
		}
		String original = callback.getReturnValue();
		if (!original.startsWith("Minecraft")) {
			return;
		}
		// Example: "Minecraft* X - Singleplayer" gives the tail "* X - Singleplayer". The asterisk
		// is then dropped and the leading space stripped, giving "E/C DaldeVel X - Singleplayer".
		String tail = original.substring("Minecraft".length());
		if (tail.startsWith("*")) {
			tail = tail.substring(1);
		}
		callback.setReturnValue("E/C DaldeVel " + tail.stripLeading());
	}
}
