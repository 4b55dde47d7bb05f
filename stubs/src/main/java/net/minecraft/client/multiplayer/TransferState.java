// Stand-in for Minecraft's TransferState: what a server transfer carries to the next connection.
package net.minecraft.client.multiplayer;

/**
 * Carries nothing here, unlike the game's record, which holds the server's cookies among other
 * things.
 */
public record TransferState() {
}
