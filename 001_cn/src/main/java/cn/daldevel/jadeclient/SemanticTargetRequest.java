/*
 * Client query naming a block by dimension and position under an id the client chooses; the reply
 * echoes that id back. The layout is version 1, id, dimension and position, with nothing beyond
 * these fields.
 */
package cn.daldevel.jadeclient;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SemanticTargetRequest(
        long requestId, String dimension, BlockPos position
) implements CustomPacketPayload {
    /**
     * SemanticJadeClient.available checks that this type can be sent before any query goes out.
     */
    public static final Type<SemanticTargetRequest> TYPE =
            new Type<>(Identifier.parse("daldevel_jade_compat:query_v1"));
    public static final StreamCodec<FriendlyByteBuf, SemanticTargetRequest> CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeVarInt(1);
                buffer.writeLong(value.requestId());
                buffer.writeUtf(value.dimension(), 128);
                buffer.writeBlockPos(value.position());
            },
            buffer -> {
                if (buffer.readVarInt() != 1)
                    throw new DecoderException("Unknown semantic query version");
                long requestId = buffer.readLong();
                String dimension = buffer.readUtf(128);
                BlockPos position = buffer.readBlockPos();
                // Uses the same identity rules as the reply: a zero id or a dimension that is not
                // a valid identifier fails decoding.
                if (requestId == 0L || Identifier.tryParse(dimension) == null) {
                    throw new DecoderException("Invalid semantic query identity");
                }
                return new SemanticTargetRequest(requestId, dimension, position);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
