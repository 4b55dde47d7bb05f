package top.belvelin.zstd_compresser;

import com.github.luben.zstd.ZstdCompressCtx;
import com.github.luben.zstd.ZstdDecompressCtx;

import io.netty.util.AttributeKey;

public final class ZstdChannelManager {
    public static final AttributeKey<ZstdChannelManager> KEY = AttributeKey.valueOf("zstd_compresser:manager");
    public static final AttributeKey<TransportState> ZSTD_STATE = AttributeKey.valueOf("zstd_compresser:state");
    public static final AttributeKey<TransportMode> ZSTD_MODE = AttributeKey.valueOf("zstd_compresser:mode");
    // The negotiation announces level 2 as both the lowest and highest level it accepts.
    public static final int LEVEL = 2;

    public enum TransportState { PLAIN, NEGOTIATING, ZSTD_ACTIVE }

    public enum TransportMode { PASSTHROUGH }

    public final int protocol;
    public final ZstdStreamingCodec codec;
    private final ZstdCompressCtx compressor;
    private final ZstdDecompressCtx decompressor;
    private boolean closed;

    public ZstdChannelManager(int protocol) {
        this.protocol = protocol;
        this.compressor = new ZstdCompressCtx().setLevel(LEVEL);
        this.decompressor = new ZstdDecompressCtx();
        this.codec = new ZstdStreamingCodec(compressor, decompressor);
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        compressor.close();
        decompressor.close();
    }
}
