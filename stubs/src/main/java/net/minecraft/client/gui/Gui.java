// Stand-in for Minecraft's Gui: the chat and the chat listener.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.ChatListener;

public class Gui {
    public final Hud hud = new Hud();
    private final ChatComponent chat = new ChatComponent();
    private final ChatListener chatListener = new ChatListener(chat);

    public ChatComponent getChat() { return chat; }

    public ChatListener chatListener() { return chatListener; }
}
