// Stand-in for Minecraft's LevelRenderer: each frame it submits the level's geometry (mixin target).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelRenderer {
    /**
     * Submits nothing here, unlike the game, which submits each visible entity.
     */
    public void submitEntities(LevelRenderState levelRenderState, SubmitNodeCollector collector) {
    }
}
