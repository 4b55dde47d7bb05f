// Stand-in for Minecraft's ClientHandshakePacketListenerImpl: the client's listener in the login phase.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientHandshakePacketListenerImpl {
    public final Connection connection;

    public ClientHandshakePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }
}
