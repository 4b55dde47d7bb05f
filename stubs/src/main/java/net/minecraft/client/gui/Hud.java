// Stand-in for Minecraft's Hud: the in-game overlay; mixins add to its frame.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class Hud {
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
    }
}
