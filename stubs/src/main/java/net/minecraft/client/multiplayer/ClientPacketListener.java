// Stand-in for Minecraft's ClientPacketListener: the play-phase listener of the current connection.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    public ClientPacketListener(Minecraft minecraft, Connection connection, ServerData serverData) {
        super(minecraft, connection, serverData);
    }

    /** A typed command (without the slash) goes to the server. */
    public void sendCommand(String command) {
        connection.send(new ServerboundChatCommandPacket(command));
    }

    public void sendChat(String message) {
        connection.send(new ServerboundChatPacket(message));
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }
}
