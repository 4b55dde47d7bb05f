// Stand-in for Minecraft's Font: fixed-width text measure (the host draws no glyphs).
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;
}
