// Stand-in for Minecraft's LevelRenderState: the state extracted from the level for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.state.CameraRenderState;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
