// Stand-in for Minecraft's PacketListener: what handles the packets of one connection phase.
package net.minecraft.network;

public interface PacketListener {
    void onDisconnect(DisconnectionDetails details);

    boolean isAcceptingMessages();
}
