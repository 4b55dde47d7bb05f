/*
 * Clientbound payload giving a block position and the non-empty item stack to show for it.
 * Decoding reads a protocol version, then the position, then an optional stack, and rejects a
 * wrong version or an empty stack. Encoding always throws.
 */
package cn.daldevel.jadeclient;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record FarmerTargetPayload(BlockPos position, ItemStack itemStack) implements CustomPacketPayload {
    public static final int PROTOCOL_VERSION = 1;
    public static final Type<FarmerTargetPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("daldevel_jade_compat", "target"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarmerTargetPayload> CODEC = StreamCodec.ofMember(
        (payload, buf) -> payload.write(buf), buf -> read(buf));

    private static FarmerTargetPayload read(RegistryFriendlyByteBuf buf) {
        int version = buf.readVarInt();
        // An unknown version fails before the position or stack is read.
        if (version != PROTOCOL_VERSION) throw new DecoderException("Unsupported DaldeVel Jade target protocol: " + version);
        // Position comes before the stack; this read order must match the sender's layout.
        BlockPos position = BlockPos.STREAM_CODEC.decode(buf);
        ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        if (stack.isEmpty()) {
            throw new DecoderException("Empty Farmer target item stack");
        }
        // Keeps an immutable position, so the stored target cannot change through a mutable
        // position object.
        return new FarmerTargetPayload(position.immutable(), stack);
    }

    /**
     * Encoding is deliberately unsupported, so this codec can only decode.
     */
    private void write(RegistryFriendlyByteBuf buf) { throw new UnsupportedOperationException("Farmer targets are clientbound only"); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
