// Stand-in for Minecraft's DownloadedPackSource: the server resource packs of the client (mixin target).
package net.minecraft.client.resources.server;

public class DownloadedPackSource {
    final ServerPackManager manager = new ServerPackManager();
}
