// Stand-in for Minecraft's DownloadedPackSource: the server resource packs of the client.
package net.minecraft.client.resources.server;

import com.google.common.hash.HashCode;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.MalformedURLException;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket.Action;

public class DownloadedPackSource {
    final ServerPackManager manager = new ServerPackManager();

    /** Host side (the game handling a resource-pack push): the pack is accepted, downloaded and activated (the stand-in fetches nothing); each step is answered on the connection. */
    public void pushPack(java.util.UUID id, String url, String hash, Connection connection) throws URISyntaxException, MalformedURLException {
        manager.load(id, new URI(url).toURL(), HashCode.fromString(hash));
        for (Action step : List.of(Action.ACCEPTED, Action.DOWNLOADED, Action.SUCCESSFULLY_LOADED)) connection.send(new ServerboundResourcePackPacket(id, step));
    }
}
