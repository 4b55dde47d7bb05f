// Stand-in framing of the stand-in Connection's real TCP exchange (not the game's wire format): each frame is a
// 4-byte length, a type byte and the fields of a handshake, status request/response or ping/pong packet.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;
import net.minecraft.network.protocol.ping.ServerboundPingRequestPacket;
import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket;
import net.minecraft.network.protocol.status.ServerboundStatusRequestPacket;

public final class LoopbackFraming extends MessageToMessageCodec<ByteBuf, Packet<?>> {
    /** Adds the framing to a channel (client or node server side). */
    public static void install(ChannelPipeline pipeline) {
        pipeline.addLast(new LengthFieldBasedFrameDecoder(1 << 16, 0, 4, 0, 4), new LengthFieldPrepender(4), new LoopbackFraming());
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet<?> packet, List<Object> out) {
        ByteBuf raw = ctx.alloc().buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(raw);
        switch (packet) {
            case ClientIntentionPacket p -> { buf.writeByte(0); buf.writeVarInt(p.protocolVersion()); buf.writeUtf(p.hostName()); buf.writeShort(p.port()); buf.writeByte(p.intention().ordinal()); }
            case ServerboundStatusRequestPacket p -> buf.writeByte(1);
            case ClientboundStatusResponsePacket p -> { buf.writeByte(2); buf.writeUtf(p.status()); }
            case ServerboundPingRequestPacket p -> { buf.writeByte(3); buf.writeLong(p.time()); }
            case ClientboundPongResponsePacket p -> { buf.writeByte(4); buf.writeLong(p.time()); }
            default -> throw new IllegalArgumentException("no loopback framing for " + packet);
        }
        out.add(raw);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) {
        FriendlyByteBuf buf = new FriendlyByteBuf(frame);
        out.add(switch (buf.readByte()) {
            case 0 -> new ClientIntentionPacket(buf.readVarInt(), buf.readUtf(), buf.readUnsignedShort(), ClientIntent.values()[buf.readByte()]);
            case 1 -> ServerboundStatusRequestPacket.INSTANCE;
            case 2 -> new ClientboundStatusResponsePacket(buf.readUtf());
            case 3 -> new ServerboundPingRequestPacket(buf.readLong());
            case 4 -> new ClientboundPongResponsePacket(buf.readLong());
            default -> throw new IllegalArgumentException("unknown loopback frame");
        });
    }
}
