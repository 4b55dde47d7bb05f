// Stand-in for Minecraft's PacketFlow: which side a connection's incoming packets go to.
package net.minecraft.network.protocol;

public enum PacketFlow { SERVERBOUND, CLIENTBOUND }
