// Stand-in for Minecraft's Screen: a menu or other full screen.
package net.minecraft.client.gui.screens;

public class Screen {
}
