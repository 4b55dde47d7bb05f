// Stand-in for Minecraft's ClientboundBossEventPacket: adds, updates or removes one boss bar.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public record ClientboundBossEventPacket(UUID id, Operation operation, Component name, float progress) implements Packet<Object> {
    public enum Operation { ADD, REMOVE, UPDATE_PROGRESS, UPDATE_NAME }

    /**
     * Carries no colour, overlay or flags, unlike Minecraft's add packet.
     */
    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), Operation.ADD, event.getName(), event.getProgress());
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, Operation.REMOVE, null, 0F);
    }

    public static ClientboundBossEventPacket createUpdateProgressPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), Operation.UPDATE_PROGRESS, null, event.getProgress());
    }

    public static ClientboundBossEventPacket createUpdateNamePacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), Operation.UPDATE_NAME, event.getName(), 0F);
    }
}
