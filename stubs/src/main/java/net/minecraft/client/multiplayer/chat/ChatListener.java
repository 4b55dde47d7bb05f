// Stand-in for Minecraft's ChatListener: system messages go to the chat (overlay ones to the action bar).
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class ChatListener {
    private final ChatComponent chat;

    public ChatListener(ChatComponent chat) {
        this.chat = chat;
    }

    public void handleSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored here, unlike the game, which shows overlay messages above
        // the hotbar.
        chat.addMessage(message);
    }
}
