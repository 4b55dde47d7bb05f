/*
 * Null-tolerant access to the boss bar overlay and to chat, so callers can use them before the
 * client GUI exists.
 */
package cn.daldevel.line;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

final class ClientSurfaces {
    private ClientSurfaces() {}

    static BossHealthOverlay bossOverlay(Minecraft client) {
        return client == null || client.gui == null ? null : client.gui.hud.getBossOverlay();
    }

    static void chat(Minecraft client, Component message) {
        if (client != null && client.gui != null && message != null) {
            // Passing false delivers the message as a chat line rather than on the overlay.
            client.gui.chatListener().handleSystemMessage(message, false);
        }
    }
}
