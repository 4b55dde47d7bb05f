// Stand-in for Minecraft's ServerboundChatPacket: a typed chat message for the server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatPacket(String message) implements Packet<Object> {
}
