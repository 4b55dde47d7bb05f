package com.renroren.mcvaddon.mixin;

import com.renroren.mcvaddon.McvAudioControls;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The sound options list the player's MCV volume. */
@Mixin(SoundOptionsScreen.class)
public abstract class SoundOptionsScreenMixin extends OptionsSubScreen {
    @Inject(method = "addOptions", at = @At("TAIL"))
    private void mcv$addVolume(CallbackInfo ci) {
        this.list.addSmall(McvAudioControls.volumeOption());
    }
}
