/*
 * Compresses and decompresses batches as one continuous ZSTD stream per direction, using contexts
 * passed in from outside that keep their state between calls. Each compress call flushes its batch
 * without ending the frame, so the peer can decode every batch as soon as it arrives. Decompress
 * checks the stream header on its first call only, because later batches continue the same frame.
 * Calls for each direction must therefore arrive in stream order.
 */
package top.belvelin.zstd_compresser;

import com.github.luben.zstd.EndDirective;
import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdCompressCtx;
import com.github.luben.zstd.ZstdDecompressCtx;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.nio.ByteBuffer;

public final class ZstdStreamingCodec {
    private final ZstdCompressCtx encoder;
    private final ZstdDecompressCtx decoder;
    /**
     * Set after the first decompress call, so the header is checked exactly once per codec.
     */
    private boolean started;

    public ZstdStreamingCodec(ZstdCompressCtx encoder, ZstdDecompressCtx decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public byte[] compress(byte[] vanillaPayload) {
        ByteBuf input = PooledByteBufAllocator.DEFAULT.directBuffer(vanillaPayload.length);
        // The extra 256 bytes over compressBound leave room for the frame header and flush block
        // overhead that go out along with the data.
        ByteBuf output = PooledByteBufAllocator.DEFAULT.directBuffer(
                (int) Zstd.compressBound(vanillaPayload.length) + 256);
        try {
            input.writeBytes(vanillaPayload);
            ByteBuffer source = input.nioBuffer(0, vanillaPayload.length);
            ByteBuffer destination = output.nioBuffer(0, output.capacity());
            // FLUSH emits every buffered byte but leaves the frame open, so the encoder's history
            // carries into the next batch; a false return or unread input means part of the batch
            // was not flushed.
            if (!encoder.compressDirectByteBufferStream(destination, source, EndDirective.FLUSH)
                    || source.hasRemaining())
                throw new IllegalStateException("ZSTD did not flush the complete batch");
            // The destination position counts the compressed bytes written, starting at offset 0.
            byte[] result = new byte[destination.position()];
            output.getBytes(0, result);
            return result;
        } finally {
            input.release();
            output.release();
        }
    }

    public byte[] decompress(byte[] frame, int originalSize) {
        // An 8 MiB cap on each batch keeps an untrusted size from forcing a huge allocation; zero
        // or negative sizes are rejected as well.
        if (originalSize <= 0 || originalSize > 8 * 1024 * 1024)
            throw new IllegalArgumentException("Invalid streaming output length");
        if (!started) {
            validateHeader(frame);
            started = true;
        }
        ByteBuf input = PooledByteBufAllocator.DEFAULT.directBuffer(frame.length);
        // One spare byte lets the decoder write past originalSize, so the position check below
        // catches output that is too long as well as too short.
        ByteBuf output = PooledByteBufAllocator.DEFAULT.directBuffer(originalSize + 1);
        try {
            input.writeBytes(frame);
            ByteBuffer source = input.nioBuffer(0, frame.length);
            ByteBuffer destination = output.nioBuffer(0, originalSize + 1);
            // The stream is only flushed per batch, so a finished frame means the peer ended it early.
            boolean frameEnded = decoder.decompressDirectByteBufferStream(destination, source);
            if (frameEnded || source.hasRemaining() || destination.position() != originalSize)
                throw new IllegalArgumentException("Incomplete, oversized, or unexpectedly ended ZSTD stream");
            byte[] result = new byte[originalSize];
            output.getBytes(0, result);
            return result;
        } finally {
            input.release();
            output.release();
        }
    }

    // Checks the ZSTD magic number, rejects unsupported frame flags and caps the declared window size.
    private static void validateHeader(byte[] frame) {
        if (frame.length < 6
                || (frame[0] & 0xFF) != 0x28
                || (frame[1] & 0xFF) != 0xB5
                || (frame[2] & 0xFF) != 0x2F
                || (frame[3] & 0xFF) != 0xFD) {
            throw new IllegalArgumentException("Invalid ZSTD stream header");
        }
        int descriptor = frame[4] & 0xFF;
        // Only bits 2 and 4 may be set; for example 0x04 passes and 0x20 throws.
        if ((descriptor & 0b11101011) != 0)
            throw new IllegalArgumentException("Unsupported ZSTD streaming frame options");
        int windowDescriptor = frame[5] & 0xFF;
        // For example, 0x58 gives exponent 10 + 11 = 21, a base of 2 MiB and mantissa 0, so the
        // window is exactly 2 MiB; 0x60 gives 4 MiB and 0x68 gives 8 MiB.
        long exponent = 10L + (windowDescriptor >>> 3);
        long base = 1L << exponent;
        long windowSize = base + (base >>> 3) * (windowDescriptor & 0b111);
        if (windowSize > 8 * 1024 * 1024)
            throw new IllegalArgumentException("ZSTD window exceeds 8 MiB limit");
    }
}
