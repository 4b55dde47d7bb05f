/*
 * Wire format for a scene pushed by the server: version number 1, then the dimension identifier,
 * then the scene JSON that SemanticJadeClient.scene parses.
 */
package cn.daldevel.jadeclient;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SemanticScene(String dimension, String json) implements CustomPacketPayload {
    public static final Type<SemanticScene> TYPE = new Type<>(
            Identifier.parse("daldevel_jade_compat:scene_semantic_v1"));
    public static final StreamCodec<FriendlyByteBuf, SemanticScene> CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeVarInt(1);
                buffer.writeUtf(value.dimension(), 128);
                buffer.writeUtf(value.json(), 28_000);
            },
            buffer -> {
                // Any version other than 1 fails decoding instead of being read with the wrong
                // layout.
                if (buffer.readVarInt() != 1) throw new DecoderException("Unknown semantic scene version");
                String dimension = buffer.readUtf(128);
                // The 28,000 limit matches the bound SemanticJadeClient.scene checks again before
                // parsing.
                String json = buffer.readUtf(28_000);
                // Only the identifier syntax is checked here; the match against the client's level
                // happens on receipt.
                if (Identifier.tryParse(dimension) == null) throw new DecoderException("Invalid semantic scene dimension");
                return new SemanticScene(dimension, json);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
