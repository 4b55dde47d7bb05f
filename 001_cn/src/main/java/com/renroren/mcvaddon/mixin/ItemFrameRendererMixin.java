package com.renroren.mcvaddon.mixin;

import com.renroren.mcvaddon.FrameRenderGuard;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.world.entity.Entity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A screen over an item frame or its map hides the vanilla contents. */
@Mixin(ItemFrameRenderer.class)
public abstract class ItemFrameRendererMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void mcv$hideUnderScreen(Entity frame, ItemFrameRenderState state, float partialTick, CallbackInfo ci) {
        FrameRenderGuard.suppressMapContents(state);
    }
}
