// Stand-in for Minecraft's ClientLevel: the world the client shows while joined to a server.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
