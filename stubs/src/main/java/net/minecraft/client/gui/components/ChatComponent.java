// Stand-in for Minecraft's ChatComponent: the chat lines shown to the player; the host prints each one.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        Minecraft.echo("[chat] " + message.getString());
    }

    /** Host side: every line shown so far. */
    public List<Component> messages() {
        return messages;
    }
}
