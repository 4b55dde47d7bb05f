// Stand-in for Minecraft's ServerPackManager: the pushed server packs and their state (mixin target).
package net.minecraft.client.resources.server;

import java.util.ArrayList;
import java.util.List;

public class ServerPackManager {
    final List<ServerPackData> packs = new ArrayList<>();

    static class ServerPackData {
    }
}
