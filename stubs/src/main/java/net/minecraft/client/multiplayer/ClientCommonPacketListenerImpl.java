// Stand-in for Minecraft's ClientCommonPacketListenerImpl: what the configuration and play listeners share.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;

public abstract class ClientCommonPacketListenerImpl {
    protected final Minecraft minecraft;
    protected final Connection connection;
    protected final ServerData serverData;
    protected boolean isTransferring;

    protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection, ServerData serverData) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverData = serverData;
    }

    public Connection getConnection() {
        return connection;
    }

    public ServerData getServerData() {
        return serverData;
    }
}
