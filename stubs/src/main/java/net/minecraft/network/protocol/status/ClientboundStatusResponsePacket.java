// Stand-in for Minecraft's ClientboundStatusResponsePacket: a server's status (as JSON text).
package net.minecraft.network.protocol.status;

import net.minecraft.network.protocol.Packet;

public record ClientboundStatusResponsePacket(String status) implements Packet<ClientStatusPacketListener> {
    @Override
    public void handle(ClientStatusPacketListener listener) {
        listener.handleStatusResponse(this);
    }
}
