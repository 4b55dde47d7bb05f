// Stand-in for Minecraft's ConnectScreen: the screen shown while connecting to a server (mixin target only).
package net.minecraft.client.gui.screens;

public class ConnectScreen extends Screen {
}
