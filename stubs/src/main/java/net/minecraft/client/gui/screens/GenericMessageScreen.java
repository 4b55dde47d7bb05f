// Stand-in for Minecraft's GenericMessageScreen: a screen that shows one message.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {
    public final Component message;

    public GenericMessageScreen(Component message) {
        this.message = message;
    }
}
