package com.renroren.mcvaddon.mixin;

import com.renroren.mcvaddon.MediaBridge;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Each frame the screens are submitted with the level. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    @Inject(method = "submitEntities", at = @At("TAIL"))
    private void mcv$submitScreens(LevelRenderState levelRenderState, SubmitNodeCollector collector, CallbackInfo ci) {
        MediaBridge.submit(levelRenderState, collector);
    }
}
