// Stand-in for Minecraft's ClientboundTransferPacket: the server sends the client to another address.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

public record ClientboundTransferPacket(String host, int port) implements Packet<Object> {
}
