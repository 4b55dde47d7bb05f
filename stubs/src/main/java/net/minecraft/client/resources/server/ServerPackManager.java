// Stand-in for Minecraft's ServerPackManager: the pushed server packs and the state of each.
package net.minecraft.client.resources.server;

import com.google.common.hash.HashCode;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Unlike the game, the pack is marked accepted, downloaded and active at once.
 */
public class ServerPackManager {
    final List<ServerPackData> packs = new ArrayList<>();

    void load(UUID id, URL url, HashCode hash) {
        packs.removeIf(pack -> pack.id.equals(id));
        ServerPackData pack = new ServerPackData(id, url, hash);
        pack.promptAccepted = true;
        pack.path = Path.of("downloads", id + ".zip");
        pack.downloadStatus = PackDownloadStatus.DONE;
        pack.activationStatus = ActivationStatus.ACTIVE;
        packs.add(pack);
    }

    static class ServerPackData {
        final UUID id;
        final URL url;
        final HashCode hash;
        Path path;
        RemovalReason removalReason;
        boolean promptAccepted;
        PackDownloadStatus downloadStatus = PackDownloadStatus.REQUESTED;
        ActivationStatus activationStatus = ActivationStatus.INACTIVE;

        ServerPackData(UUID id, URL url, HashCode hash) {
            this.id = id;
            this.url = url;
            this.hash = hash;
        }
    }

    public enum RemovalReason { DOWNLOAD_FAILED, ACTIVATION_FAILED, DECLINED, DISCARDED, SERVER_REMOVED, SERVER_REPLACED }

    public enum PackDownloadStatus { REQUESTED, PENDING, DONE }

    public enum ActivationStatus { INACTIVE, PENDING, ACTIVE }
}
