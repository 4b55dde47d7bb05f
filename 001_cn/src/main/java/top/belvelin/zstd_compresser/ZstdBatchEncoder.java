package top.belvelin.zstd_compresser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import net.minecraft.network.FriendlyByteBuf;

// Replaces vanilla "compress": each batch becomes VarInt original length + the streaming codec's bytes.
public final class ZstdBatchEncoder extends MessageToByteEncoder<ByteBuf> {
    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        ZstdChannelManager manager = ctx.channel().attr(ZstdChannelManager.KEY).get();
        byte[] raw = new byte[msg.readableBytes()];
        msg.readBytes(raw);
        byte[] compressed = manager.codec.compress(raw);
        int start = out.writerIndex();
        new FriendlyByteBuf(out).writeVarInt(raw.length);
        out.writeBytes(compressed);
        ZstdStatsData.sent(raw.length, out.writerIndex() - start);
    }
}
