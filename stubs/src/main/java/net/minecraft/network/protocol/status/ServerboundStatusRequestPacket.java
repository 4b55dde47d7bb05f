// Stand-in for Minecraft's ServerboundStatusRequestPacket: asks a server for its status.
package net.minecraft.network.protocol.status;

import net.minecraft.network.protocol.Packet;

public final class ServerboundStatusRequestPacket implements Packet<Object> {
    public static final ServerboundStatusRequestPacket INSTANCE = new ServerboundStatusRequestPacket();

    private ServerboundStatusRequestPacket() {
    }
}
