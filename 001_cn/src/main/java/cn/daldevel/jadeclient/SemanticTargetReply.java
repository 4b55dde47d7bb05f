/*
 * Server's answer to a target query. It echoes the request id, dimension and position so
 * SemanticJadeClient.target can match it to its pending entry, and carries the display item as
 * JSON. Fields are written in a fixed order after version 1, and the decoder reads them back in
 * that same order.
 */
package cn.daldevel.jadeclient;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SemanticTargetReply(
        long requestId, String dimension, BlockPos position, String itemJson) implements CustomPacketPayload {
    public static final Type<SemanticTargetReply> TYPE =
            new Type<>(Identifier.parse("daldevel_jade_compat:target_semantic_v1"));
    public static final StreamCodec<FriendlyByteBuf, SemanticTargetReply> CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeVarInt(1);
                buffer.writeLong(value.requestId());
                buffer.writeUtf(value.dimension(), 128);
                buffer.writeBlockPos(value.position());
                // The item JSON is limited to 8192 characters on both write and read.
                buffer.writeUtf(value.itemJson(), 8192);
            },
            buffer -> {
                if (buffer.readVarInt() != 1)
                    throw new DecoderException("Unknown semantic reply version");
                long requestId = buffer.readLong();
                String dimension = buffer.readUtf(128);
                BlockPos position = buffer.readBlockPos();
                String json = buffer.readUtf(8192);
                // Id 0 is rejected because the client never issues it, so such a reply could not
                // match any pending query.
                if (requestId == 0L || Identifier.tryParse(dimension) == null)
                    throw new DecoderException("Invalid semantic reply identity");
                return new SemanticTargetReply(requestId, dimension, position, json);
            });
    @Override public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
