package top.belvelin.zstd_compresser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

// Replaces vanilla "decompress": each frame is VarInt original length + streaming codec bytes.
public final class ZstdBatchDecoder extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (!in.isReadable()) return;
        int wire = in.readableBytes();
        int originalSize = new FriendlyByteBuf(in).readVarInt();
        byte[] frame = new byte[in.readableBytes()];
        in.readBytes(frame);
        ZstdChannelManager manager = ctx.channel().attr(ZstdChannelManager.KEY).get();
        byte[] raw = manager.codec.decompress(frame, originalSize);
        ZstdStatsData.received(raw.length, wire);
        out.add(Unpooled.wrappedBuffer(raw));
    }
}
