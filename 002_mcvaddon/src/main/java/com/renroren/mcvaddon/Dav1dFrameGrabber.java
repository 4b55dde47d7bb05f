/*
 * Swaps the AV1 decoding core of an already opened FFmpegFrameGrabber for the native dav1d
 * decoder, while the wrapped grabber still demuxes packets and answers size, rate and format
 * queries. Each grab loops: take a decoded picture if one is ready, else retry data the decoder
 * refused, else read the next packet from the source and send it with a microsecond timestamp.
 * Decoded pictures are converted by swscale into a single reused output Frame. Seeking goes
 * through the source's format context, flushes the decoder and decodes forward without conversion.
 */
package com.renroren.mcvaddon;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * 能力受限时保留原解码器；可用时只替换 AV1 的软解核心。
 */
public final class Dav1dFrameGrabber extends FFmpegFrameGrabber {
    /**
     * Returns the grabber unchanged when its codec name is null, lacks "av1" (case-insensitive),
     * or the native library did not load. A Throwable from the constructor also falls back to the
     * untouched original grabber.
     */
    public static FFmpegFrameGrabber wrap(FFmpegFrameGrabber grabber) {
        String codec = grabber.getVideoCodecName();
        if (codec == null || !codec.toLowerCase(Locale.ROOT).contains("av1")
                || !Dav1dNative.AVAILABLE) {
            return grabber;
        }
        try {
            return new Dav1dFrameGrabber(grabber);
        } catch (Throwable t) {
            // 失败只影响优化，继续使用原解码器。
            System.err.println("[MCV] Optimized AV1 initialization failed; keeping the original decoder: "
                    + t.getClass().getSimpleName());
            return grabber;
        }
    }

    /**
     * The match is case-sensitive; the "dav1d-av1" name reported by this class matches it. A null
     * codec leaves the result equal to forceAllVideo.
     */
    public static boolean avoidAutomaticSeek(boolean forceAllVideo, String codec) {
        // dav1d 包装的解码器不使用自动跳转。
        return forceAllVideo || (codec != null && codec.contains("dav1d"));
    }

    /**
     * Wrapped grabber that owns the format context and supplies every packet.
     */
    private final FFmpegFrameGrabber source;
    /**
     * Native decoder handle; 0 once closed, after which nextImage throws.
     */
    private long decoder;
    /**
     * True when the decoder refused the last send; the loop then calls send with no data before
     * reading another packet.
     */
    private boolean pending;
    /**
     * Set when the source returns no packet; remaining pictures are still polled before null is
     * returned.
     */
    private boolean eof;
    private Frame output;
    private SwsContext scaler;
    /**
     * Microsecond timestamp of the last decoded picture; -1 right after a seek.
     */
    private long currentPts;

    private Dav1dFrameGrabber(FFmpegFrameGrabber source) throws Exception {
        super("dav1d-av1");
        this.source = source;
        // Half the processors, clamped to 2..4 workers: 16 cores give 8, capped to 4; 2 cores give
        // 1, raised to 2.
        this.decoder = Dav1dNative.open(Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2)));
        try {
            AVCodecParameters parameters = source.getFormatContext().streams(source.getVideoStream()).codecpar();
            int extra = parameters.extradata_size();
            // Codec extradata longer than 4 bytes is sent first, with timestamp 0.
            if (extra > 4 && parameters.extradata() != null) {
                ByteBuffer config = parameters.extradata().capacity(extra).asByteBuffer();
                if ((config.get(0) & 0xff) == 0x81) {
                    // 首字节为 0x81 时跳过 4 字节配置头。
                    config.position(4);
                    // Slicing makes the buffer start after the skipped header, and extra shrinks
                    // to match, so size and buffer stay consistent.
                    config = config.slice();
                    extra -= 4;
                }
                pending = !Dav1dNative.send(decoder, config, extra, 0);
            }
        } catch (Throwable t) {
            Dav1dNative.close(decoder);
            decoder = 0L;
            throw t;
        }
    }

    @Override
    public synchronized Frame grabImage() throws Exception {
        return nextImage(true);
    }

    /**
     * With pixels false the picture is consumed without colour conversion and null is returned;
     * seeking uses this. Null is also returned once eof is set and no picture or pending data
     * remains.
     */
    private Frame nextImage(boolean pixels) throws Exception {
        for (;;) {
            checkCancelled();
            if (decoder == 0L) throw new Exception("AV1 decoder closed");
            long picture = Dav1dNative.poll(decoder);
            if (picture != 0L) {
                try {
                    long[] information = Dav1dNative.info(picture);
                    // information[6] is taken as the picture time in microseconds and also becomes
                    // the grabber's timestamp.
                    currentPts = information[6];
                    timestamp = currentPts;
                    return pixels ? convert(picture, information) : null;
                } finally {
                    Dav1dNative.releasePicture(picture);
                }
            }
            // Refused data is retried before any new packet is read, so packets reach the decoder
            // in order.
            if (pending) {
                pending = !Dav1dNative.send(decoder, null, 0, 0L);
                continue;
            }
            if (eof) return null;

            AVPacket packet = source.grabPacket();
            boolean own = packet != null;
            try {
                // Cancellation is checked after the read so a packet already taken is unreferenced
                // before the exception propagates.
                checkCancelled();
            } catch (Exception cancelled) {
                if (own) {
                    avcodec.av_packet_unref(packet);
                    packet.stream_index(-1);
                }
                throw cancelled;
            }
            if (packet == null) {
                eof = true;
                continue;
            }
            try {
                // Audio packets and empty packets are skipped; the finally block still
                // unreferences them.
                if (packet.stream_index() != source.getVideoStream() || packet.size() <= 0) continue;
                AVRational base = source.getFormatContext().streams(packet.stream_index()).time_base();
                // A missing pts advances one frame from the last picture: at 25 fps that is 40,000
                // µs. Otherwise pts is rescaled by the time base: pts 3000 with 1/1000 gives
                // 3,000,000 µs.
                long pts = packet.pts() == avutil.AV_NOPTS_VALUE
                        ? currentPts + Math.round(1_000_000.0 / getFrameRate())
                        : Math.round(packet.pts() * (double) base.num() * 1_000_000.0 / base.den());
                // The packet is unreferenced in the finally block either way, and the retry at the
                // loop top passes no data.
                pending = !Dav1dNative.send(decoder,
                        packet.data().capacity(packet.size()).asByteBuffer(), packet.size(), pts);
            } finally {
                if (own) {
                    avcodec.av_packet_unref(packet);
                    packet.stream_index(-1);
                }
            }
        }
    }

    /**
     * Target size is the source's image size, at least 2; output is RGBA when the source pixel
     * format is RGBA, else BGR24. The same Frame object is returned each call and overwritten by
     * the next one.
     */
    private Frame convert(long picture, long[] information) throws Exception {
        int sourceWidth = Math.toIntExact(information[0]);
        int sourceHeight = Math.toIntExact(information[1]);
        int targetWidth = Math.max(2, source.getImageWidth());
        int targetHeight = Math.max(2, source.getImageHeight());
        boolean alpha = source.getPixelFormat() == avutil.AV_PIX_FMT_RGBA;
        int channels = alpha ? 4 : 3;
        if (output == null || output.imageWidth != targetWidth || output.imageHeight != targetHeight
                || output.imageChannels != channels) {
            if (output != null) output.close();
            // Row length rounds up to a multiple of 64 bytes: width 1000 with 3 channels is 3000
            // bytes, padded to 3008.
            int stride = Math.toIntExact((((long) targetWidth * channels) + 63) & ~63L);
            output = new Frame(targetWidth, targetHeight, Frame.DEPTH_UBYTE, channels, stride);
        }

        // information[2] is bit depth and information[3] the layout code; layout 1 at 10 bits
        // gives "yuv420p10le", at 8 bits "yuv420p".
        int bits = (int) information[2];
        String layout = switch ((int) information[3]) {
            case 0 -> bits == 8 ? "gray" : "gray" + bits + "le";
            case 1 -> "yuv420p" + (bits == 8 ? "" : bits + "le");
            case 2 -> "yuv422p" + (bits == 8 ? "" : bits + "le");
            case 3 -> "yuv444p" + (bits == 8 ? "" : bits + "le");
            default -> throw new Exception("Invalid AV1 pixel layout");
        };
        int sourceFormat = avutil.av_get_pix_fmt(layout);
        // The cached context is reused while sizes, formats and flags are unchanged.
        scaler = swscale.sws_getCachedContext(scaler, sourceWidth, sourceHeight, sourceFormat,
                targetWidth, targetHeight, alpha ? avutil.AV_PIX_FMT_RGBA : avutil.AV_PIX_FMT_BGR24,
                source.getImageScalingFlags(), null, null, (DoublePointer) null);
        if (scaler == null || scaler.isNull()) throw new Exception("AV1 color conversion failed");
        // Matrix code 1 selects BT.709, 9 selects BT.2020, any other value SMPTE 170M.
        int colorMatrix = information[7] == 1 ? swscale.SWS_CS_ITU709 :
                information[7] == 9 ? swscale.SWS_CS_BT2020 : swscale.SWS_CS_SMPTE170M;
        IntPointer coefficients = swscale.sws_getCoefficients(colorMatrix);
        // information[8] is the source range flag; output is full range, with brightness 0 and
        // contrast and saturation 1<<16, which is 1.0 in 16.16 fixed point.
        swscale.sws_setColorspaceDetails(scaler, coefficients, (int) information[8], coefficients, 1, 0, 1 << 16, 1 << 16);

        // Inside this block, source names the plane-pointer array and shadows the wrapped grabber
        // field.
        try (PointerPointer source = new PointerPointer(4);
             IntPointer sourceStride = new IntPointer(4);
             PointerPointer destination = new PointerPointer(4);
             IntPointer destinationStride = new IntPointer(4);
             BytePointer target = new BytePointer((ByteBuffer) output.image[0])) {
            // A null plane buffer yields a null pointer entry; information[4] is the luma stride
            // and information[5] is used for both chroma planes.
            BytePointer[] planes = new BytePointer[3];
            try {
                for (int plane = 0; plane < planes.length; plane++) {
                    ByteBuffer buffer = Dav1dNative.plane(picture, plane);
                    planes[plane] = buffer == null ? null : new BytePointer(buffer);
                    source.put(plane, planes[plane]);
                    sourceStride.put(plane, Math.toIntExact(information[plane == 0 ? 4 : 5]));
                }
                source.put(3L, (BytePointer) null);
                destination.put(0L, target);
                destinationStride.put(0L, output.imageStride);
                // sws_scale returns the number of output rows written; any count other than the
                // target height is treated as failure.
                if (swscale.sws_scale(scaler, source, sourceStride, 0, sourceHeight,
                        destination, destinationStride) != targetHeight) {
                    throw new Exception("Incomplete AV1 color conversion");
                }
            } finally {
                // Closes only the pointer wrappers made here; the picture itself is released by
                // nextImage.
                for (BytePointer plane : planes) if (plane != null) plane.close();
            }
        }
        output.timestamp = currentPts;
        output.keyFrame = false;
        return output;
    }

    @Override
    public synchronized void setVideoTimestamp(long timestamp) throws Exception {
        checkCancelled();
        long start = source.getFormatContext().start_time();
        if (start == avutil.AV_NOPTS_VALUE) start = 0L;
        int status = avformat.avformat_seek_file(source.getFormatContext(), -1,
                Long.MIN_VALUE, timestamp + start, Long.MAX_VALUE, avformat.AVSEEK_FLAG_BACKWARD);
        if (status < 0) throw new Exception("AV1 media seek failed: " + status);
        Dav1dNative.flush(decoder);
        pending = false;
        eof = false;
        currentPts = -1L;
        // 向前解码到目标时间附近，最多花 250 毫秒。
        long deadline = System.nanoTime() + 250_000_000L;
        while (currentPts < timestamp + start - 33_333 && !eof && System.nanoTime() < deadline) nextImage(false);
    }

    @Override
    public void setTimestamp(long timestamp) throws Exception {
        setVideoTimestamp(timestamp);
    }

    @Override
    public void setTimestamp(long timestamp, boolean ignored) throws Exception {
        setVideoTimestamp(timestamp);
    }

    @Override
    public String getVideoCodecName() {
        return "dav1d-av1";
    }

    /**
     * Size, scaling, format, rate and length calls go to the source, so convert picks up changes
     * made through this wrapper on the next picture.
     */
    @Override
    public int getImageWidth() {
        return source.getImageWidth();
    }

    @Override
    public int getImageHeight() {
        return source.getImageHeight();
    }

    @Override
    public void setImageWidth(int width) {
        source.setImageWidth(width);
    }

    @Override
    public void setImageHeight(int height) {
        source.setImageHeight(height);
    }

    @Override
    public void setImageScalingFlags(int flags) {
        source.setImageScalingFlags(flags);
    }

    @Override
    public void setPixelFormat(int format) {
        source.setPixelFormat(format);
    }

    @Override
    public String getFormat() {
        return source.getFormat();
    }

    @Override
    public double getFrameRate() {
        return source.getFrameRate();
    }

    @Override
    public double getVideoFrameRate() {
        return source.getVideoFrameRate();
    }

    @Override
    public long getLengthInTime() {
        return source.getLengthInTime();
    }

    @Override
    public int getLengthInVideoFrames() {
        return source.getLengthInVideoFrames();
    }

    @Override
    public boolean hasVideo() {
        return true;
    }

    @Override
    public boolean hasAudio() {
        return source.hasAudio();
    }

    @Override
    public int getPixelFormat() {
        return source.getPixelFormat();
    }

    /**
     * stop and release both close fully, including the source grabber.
     */
    @Override
    public synchronized void stop() throws Exception {
        close();
    }

    @Override
    public synchronized void release() throws Exception {
        close();
    }

    /**
     * Native decoder, scaler and output frame are freed once and their fields cleared; the source
     * close runs on every call.
     */
    @Override
    public synchronized void close() throws Exception {
        if (decoder != 0L) {
            Dav1dNative.close(decoder);
            decoder = 0L;
        }
        if (scaler != null) {
            swscale.sws_freeContext(scaler);
            scaler = null;
        }
        if (output != null) {
            output.close();
            output = null;
        }
        try {
            source.close();
        } catch (FrameGrabber.Exception e) {
            throw new Exception("AV1 demux close failed", e);
        }
    }

    /**
     * Exception here resolves to the inherited FrameGrabber.Exception, so MediaReadScope's
     * IOException is rewrapped into the grabber's exception type.
     */
    private static void checkCancelled() throws Exception {
        try {
            MediaReadScope.check();
        } catch (IOException e) {
            throw new Exception("AV1 decoding cancelled", e);
        }
    }
}
