// Stand-in for Minecraft's ChatComponent: the chat lines shown to the player; the host prints each one.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        Minecraft.echo("[chat] " + message.getString());
    }

    /** Host side: the player clicks the part of a shown line whose text is {@code text}; a RunCommand click runs it. */
    public boolean click(Component line, String text) {
        if (line.getContents().text().equals(text) && line.getStyle().getClickEvent() instanceof ClickEvent.RunCommand(String command)) {
            Minecraft client = Minecraft.getInstance();
            if (client.getConnection() != null) client.getConnection().sendUnattendedCommand(command, null);
            return client.getConnection() != null;
        }
        for (Component part : line.getSiblings()) if (click(part, text)) return true;
        return false;
    }

    /** Host side: every line shown so far. */
    public List<Component> messages() {
        return messages;
    }
}
