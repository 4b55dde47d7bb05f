/*
 * Clientbound payload that pairs a positive entity id with the non-empty item stack to show for
 * it. It decodes a protocol version, the entity id and then an optional stack, rejecting anything
 * invalid with a DecoderException. Encoding always throws, so this type is only ever read.
 */
package cn.daldevel.jadeclient;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record FarmerEntityTargetPayload(int entityId, ItemStack itemStack) implements CustomPacketPayload {
    public static final int PROTOCOL_VERSION = 1;
    public static final Type<FarmerEntityTargetPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("daldevel_jade_compat", "entity_target"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarmerEntityTargetPayload> CODEC = StreamCodec.ofMember(
        (payload, buf) -> payload.write(buf), buf -> read(buf));

    private static FarmerEntityTargetPayload read(RegistryFriendlyByteBuf buf) {
        int version = buf.readVarInt();
        // The version is checked before any other field is read, so another layout is never
        // parsed.
        if (version != PROTOCOL_VERSION) throw new DecoderException("Unsupported DaldeVel Jade entity target protocol: " + version);
        int entityId = buf.readVarInt();
        ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        // The optional codec can decode an empty stack, so emptiness and an entity id of zero or
        // below are rejected here.
        if (entityId <= 0 || stack.isEmpty()) throw new DecoderException("Invalid Farmer Furniture target payload");
        return new FarmerEntityTargetPayload(entityId, stack);
    }
    private void write(RegistryFriendlyByteBuf buf) { throw new UnsupportedOperationException("Farmer Furniture targets are clientbound only"); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
