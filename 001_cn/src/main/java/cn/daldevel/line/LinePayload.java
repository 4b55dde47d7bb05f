/*
 * Wraps an already encoded LineMessages body as a custom packet payload on the CHANNEL identifier
 * without parsing it; LineMessages.read turns the bytes into a Message.
 */
package cn.daldevel.line;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record LinePayload(byte[] bytes) implements CustomPacketPayload {
    public static final Type<LinePayload> TYPE =
            new Type<>(Identifier.parse(LineMessages.CHANNEL));
    public static final Identifier ID = Identifier.parse(LineMessages.CHANNEL);
    /**
     * Writes the raw bytes with no length prefix and reads back every readable byte, so the body
     * fills the rest of the buffer. Bodies over MAX_BYTES are refused before allocation.
     */
    public static final StreamCodec<FriendlyByteBuf, LinePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeBytes(payload.bytes()),
            buffer -> {
                if (buffer.readableBytes() > LineMessages.MAX_BYTES) {
                    throw new IllegalArgumentException("线路消息过长");
                }
                byte[] bytes = new byte[buffer.readableBytes()];
                buffer.readBytes(bytes);
                return new LinePayload(bytes);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
