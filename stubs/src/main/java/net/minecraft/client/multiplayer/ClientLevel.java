// Stand-in for Minecraft's ClientLevel: the world the client shows while connected.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension);
        this.connection = connection;
    }

    public ClientPacketListener getConnection() { return connection; }
}
