// Stand-in for Minecraft's Hud: the in-game overlay; mixins add to its frame.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.BossHealthOverlay;

public class Hud {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public BossHealthOverlay getBossOverlay() { return bossOverlay; }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
    }
}
