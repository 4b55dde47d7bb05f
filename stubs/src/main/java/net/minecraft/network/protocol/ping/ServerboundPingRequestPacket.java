// Stand-in for Minecraft's ServerboundPingRequestPacket: a ping carrying a time the server echoes.
package net.minecraft.network.protocol.ping;

import net.minecraft.network.protocol.Packet;

public record ServerboundPingRequestPacket(long time) implements Packet<Object> {
}
