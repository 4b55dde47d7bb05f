// Stand-in for Minecraft's ClientIntentionPacket: the first packet of a connection.
package net.minecraft.network.protocol.handshake;

import net.minecraft.network.protocol.Packet;

public record ClientIntentionPacket(int protocolVersion, String hostName, int port, ClientIntent intention) implements Packet<Object> {
}
