// Stand-in for Minecraft's Button: a clickable button on a screen.
package net.minecraft.client.gui.components;

public class Button {
}
