// Stand-in for Minecraft's BossHealthOverlay: the boss bars shown at the top of the screen; the host prints changes of title.
package net.minecraft.client.gui.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;

public class BossHealthOverlay {
    /** A boss bar as shown: its title and progress. */
    public record Bar(Component name, float progress) {
    }

    private final Map<UUID, Bar> events = new ConcurrentHashMap<>();

    public void update(ClientboundBossEventPacket packet) {
        switch (packet.operation()) {
            case ADD -> events.put(packet.id(), new Bar(packet.name(), packet.progress()));
            case REMOVE -> events.remove(packet.id());
            case UPDATE_PROGRESS -> events.computeIfPresent(packet.id(), (id, bar) -> new Bar(bar.name(), packet.progress()));
            case UPDATE_NAME -> events.computeIfPresent(packet.id(), (id, bar) -> new Bar(packet.name(), bar.progress()));
        }
        if (packet.name() != null) Minecraft.echo("[boss] " + packet.name().getString());
    }

    /** Host side: the boss bars shown now. */
    public Map<UUID, Bar> events() {
        return events;
    }
}
