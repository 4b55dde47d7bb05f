/*
 * Clears an item frame's map item, texture and decorations before rendering when MediaBridge
 * claims either the frame's position and facing or its map id, and reports whether it did.
 */
package com.renroren.mcvaddon;

import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;

public final class FrameRenderGuard {
  private FrameRenderGuard() {}

  public static boolean suppressMapContents(ItemFrameRenderState state) {
    if (state == null) return false;
    // A missing direction is passed as an empty string.
    String facing = state.direction == null ? "" : state.direction.name();
    if (MediaBridge.ownsVanillaFrame(state.x, state.y, state.z, facing)
        || (state.mapId != null && MediaBridge.ownsVanillaMap(state.mapId.id()))) {
      state.item.clear();
      state.mapId = null;
      state.mapRenderState.texture = null;
      state.mapRenderState.decorations.clear();
      return true;
    }
    return false;
  }
}
