// Stand-in for Minecraft's ClientboundCustomQueryPacket: a login query; unknown channels keep their raw bytes.
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.login.custom.CustomQueryPayload;
import net.minecraft.resources.Identifier;

public record ClientboundCustomQueryPacket(int transactionId, CustomQueryPayload payload) implements Packet<Object> {
    public static CustomQueryPayload readPayload(Identifier id, FriendlyByteBuf buffer) {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return new CustomQueryPayload() {
            @Override public Identifier id() { return id; }
            @Override public void write(FriendlyByteBuf out) { out.writeBytes(bytes); }
        };
    }
}
