// Stand-in for Minecraft's ClientStatusPacketListener: the client side of a server-list status query.
package net.minecraft.network.protocol.status;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;

public interface ClientStatusPacketListener extends PacketListener {
    void handleStatusResponse(ClientboundStatusResponsePacket packet);

    void handlePongResponse(ClientboundPongResponsePacket packet);
}
