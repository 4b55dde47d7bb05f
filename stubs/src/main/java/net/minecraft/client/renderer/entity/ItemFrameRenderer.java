// Stand-in for Minecraft's ItemFrameRenderer: fills an item frame's render state before it is drawn (mixin target).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.world.entity.Entity;

public class ItemFrameRenderer {
    /**
     * Fills nothing in the state here, unlike the game's renderer.
     */
    public void extractRenderState(Entity frame, ItemFrameRenderState state, float partialTick) {
    }
}
