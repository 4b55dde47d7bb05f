// Stand-in for Minecraft's GuiGraphicsExtractor: records the text drawn into the frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    public record DrawnText(String text, int x, int y, int color) {
    }

    /** Host side: what was drawn this frame. */
    public final List<DrawnText> drawn = new ArrayList<>();

    public void text(Font font, String text, int x, int y, int color) {
        drawn.add(new DrawnText(text, x, y, color));
    }

    public void text(Font font, net.minecraft.network.chat.Component text, int x, int y, int color, boolean shadow) {
        drawn.add(new DrawnText(text.getString(), x, y, color));
    }

    /** Draws an item (the host draws no models). */
    public void item(net.minecraft.world.item.ItemStack stack, int x, int y) {
    }
}
