/*
 * Defines the versioned network payload that names an entity in a dimension and gives an item as
 * JSON. The codec writes the version, dimension, entity id and JSON in a fixed order, and reads
 * them back in that same order. The decoder rejects bad input by throwing DecoderException.
 */
package cn.daldevel.jadeclient;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SemanticEntityTarget(String dimension, int entityId, String itemJson)
        implements CustomPacketPayload {
    public static final Type<SemanticEntityTarget> TYPE = new Type<>(
            Identifier.parse("daldevel_jade_compat:entity_semantic_v1"));

    public static final StreamCodec<FriendlyByteBuf, SemanticEntityTarget> CODEC = StreamCodec.of(
            (buffer, target) -> {
                // Version 1 is written first; the decoder refuses any other value before it reads
                // further.
                buffer.writeVarInt(1);
                // The dimension string is limited to 128 characters and the item JSON to 8192, on
                // both write and read.
                buffer.writeUtf(target.dimension(), 128);
                buffer.writeVarInt(target.entityId());
                buffer.writeUtf(target.itemJson(), 8192);
            },
            buffer -> {
                if (buffer.readVarInt() != 1) throw new DecoderException("Unknown semantic entity version");
                String dimension = buffer.readUtf(128);
                int entityId = buffer.readVarInt();
                String itemJson = buffer.readUtf(8192);
                // Entity ids of zero or below, and dimension strings that do not parse as
                // identifiers, are rejected. The item JSON is only length-limited here.
                if (entityId <= 0 || Identifier.tryParse(dimension) == null) {
                    throw new DecoderException("Invalid semantic entity");
                }
                return new SemanticEntityTarget(dimension, entityId, itemJson);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
