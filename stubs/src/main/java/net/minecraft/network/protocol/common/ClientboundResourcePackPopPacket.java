// Stand-in for Minecraft's ClientboundResourcePackPopPacket: the server removes one pushed pack (or all of them).
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public record ClientboundResourcePackPopPacket(Optional<UUID> id) implements Packet<Object> {
}
