// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: tab-list changes, with each player's latency.
package net.minecraft.network.protocol.game;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) implements Packet<Object> {
    public enum Action { ADD_PLAYER, UPDATE_LATENCY }

    public record Entry(UUID profileId, int latency) {
    }
}
