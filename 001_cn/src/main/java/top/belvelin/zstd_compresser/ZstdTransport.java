/*
 * Switches an open Netty channel from vanilla compression to the ZSTD batch handlers once the
 * server commits. It must run on the channel's event loop, and only after the vanilla compression
 * handlers are in place. It then marks ZSTD as active in the channel's attributes.
 */
package top.belvelin.zstd_compresser;

import io.netty.channel.Channel;

public final class ZstdTransport {
    private ZstdTransport() {
    }

    public static void activate(Channel channel) {
        if (!channel.eventLoop().inEventLoop())
            throw new IllegalStateException("ZSTD commit outside network event loop");
        var pipeline = channel.pipeline();
        if (pipeline.get("compress") == null || pipeline.get("decompress") == null)
            throw new IllegalStateException("ZSTD commit requires established vanilla compression");
        // Netty rejects duplicate handler names, so any earlier ZSTD handlers are removed before
        // the vanilla ones are replaced under those names.
        if (pipeline.get("zstd_encoder") != null) pipeline.remove("zstd_encoder");
        if (pipeline.get("zstd_decoder") != null) pipeline.remove("zstd_decoder");

        // Replacing the handlers in place keeps them at the vanilla handlers' positions in the
        // pipeline.
        pipeline.replace("compress", "zstd_encoder", new ZstdBatchEncoder());
        pipeline.replace("decompress", "zstd_decoder", new ZstdBatchDecoder());

        channel.attr(ZstdChannelManager.ZSTD_STATE)
                .set(ZstdChannelManager.TransportState.ZSTD_ACTIVE);
        channel.attr(ZstdChannelManager.ZSTD_MODE)
                .set(ZstdChannelManager.TransportMode.PASSTHROUGH);
        var manager = channel.attr(ZstdChannelManager.KEY).get();
        Zstd_compresser.LOGGER.info(
                "ZSTD compression active after server commit (protocol {})", manager.protocol);
    }
}
