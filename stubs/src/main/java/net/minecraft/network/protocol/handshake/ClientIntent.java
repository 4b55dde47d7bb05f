// Stand-in for Minecraft's ClientIntent: why a connection opens.
package net.minecraft.network.protocol.handshake;

public enum ClientIntent {
    STATUS, LOGIN, TRANSFER
}
