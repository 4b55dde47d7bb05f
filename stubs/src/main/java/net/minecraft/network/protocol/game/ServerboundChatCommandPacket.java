// Stand-in for Minecraft's ServerboundChatCommandPacket: a typed command for the server (without the slash).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<Object> {
}
