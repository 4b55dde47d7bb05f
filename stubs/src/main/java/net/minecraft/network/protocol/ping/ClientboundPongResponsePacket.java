// Stand-in for Minecraft's ClientboundPongResponsePacket: the echo of a ping's time.
package net.minecraft.network.protocol.ping;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.status.ClientStatusPacketListener;

public record ClientboundPongResponsePacket(long time) implements Packet<ClientStatusPacketListener> {
    @Override
    public void handle(ClientStatusPacketListener listener) {
        listener.handlePongResponse(this);
    }
}
