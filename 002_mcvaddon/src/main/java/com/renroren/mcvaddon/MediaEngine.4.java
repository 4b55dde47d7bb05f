package com.renroren.mcvaddon;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.bytedeco.javacv.Frame;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaEngine {
    private static final class MediaSession implements AutoCloseable {
        final String key, kind, screenId, mediaKey;
        final boolean reportVideoReady;
        final AtomicBoolean closed = new AtomicBoolean();
        volatile Identifier textureId;
        volatile DynamicTexture texture;
        volatile boolean firstFrameLogged;
        volatile boolean firstFrameUploaded;
        volatile boolean textureUploaded;
        volatile long uploadedRevision = -1L;
        volatile double durationSeconds, networkBufferAheadSeconds;
        volatile long failedAt;
        private final String textureKey = UUID.randomUUID().toString();
        volatile long seekRevision;
        private volatile long lastUploadAtMs;
        private volatile double uploadedPts = Double.NaN;
        private volatile long lastUploadCostUs;
        private final AtomicLong diagnosticUploadedFrames = new AtomicLong();
        private final AtomicReference<UploadFrame> pendingUpload = new AtomicReference<>();
        private final AtomicBoolean uploadScheduled = new AtomicBoolean();
        private volatile int sourcePixelW = 1, sourcePixelH = 1;
        private record UploadFrame(int width, int height, int[] abgr, Frame nativeFrame, long revision, long ptsUs) {}

        private void uploadLatest() {
            UploadFrame u = pendingUpload.getAndSet(null);
            long uploadStarted = System.nanoTime();
            try {
                if (closed.get() || u == null || u.revision() != seekRevision) return;
                int iw = u.width(), ih = u.height();
                if (!"gif".equals(kind) || sourcePixelW <= 1 || sourcePixelH <= 1) { sourcePixelW = iw; sourcePixelH = ih; }
                DynamicTexture tex = texture;
                if (tex == null || tex.getPixels() == null || tex.getPixels().getWidth() != iw || tex.getPixels().getHeight() != ih) {
                    if (textureId == null) textureId = Identifier.fromNamespaceAndPath("mcv-addon", sanitize(key + "-" + textureKey));
                    if (tex != null) Minecraft.getInstance().getTextureManager().release(textureId);
                    tex = new DynamicTexture(() -> "MCV " + key, new NativeImage(iw, ih, false));
                    texture = tex;
                    Minecraft.getInstance().getTextureManager().register(textureId, tex);
                }
                ByteBuffer dst = tex.getPixels().getPixelBytes();
                dst.clear();
                if (u.nativeFrame() != null) {
                    Frame nativeFrame = u.nativeFrame();
                    if (nativeFrame.image == null || nativeFrame.image.length == 0 || !(nativeFrame.image[0] instanceof ByteBuffer src)) throw new IllegalStateException("native RGBA frame lost before upload");
                    int rowBytes = iw * 4;
                    int stride = Math.abs(nativeFrame.imageStride);
                    final int pixelBytes = Math.multiplyExact(Math.multiplyExact(iw, ih), 4);
                    if (stride < rowBytes) throw new IllegalStateException("invalid native RGBA stride " + stride + " < " + rowBytes);
                    ByteBuffer in = src.duplicate();
                    if (nativeFrame.imageStride >= 0 && stride == rowBytes) {
                        if (in.isDirect() && dst.isDirect() && in.capacity() >= pixelBytes && dst.capacity() >= pixelBytes) {
                            MemoryUtil.memCopy(MemoryUtil.memAddress(in), MemoryUtil.memAddress(dst), pixelBytes);
                        } else {
                            in.position(0); in.limit(Math.min(in.capacity(), pixelBytes)); dst.put(in);
                        }
                    } else if (in.isDirect() && dst.isDirect()) {
                        long srcBase = MemoryUtil.memAddress(in), dstBase = MemoryUtil.memAddress(dst);
                        for (int y = 0; y < ih; y++) MemoryUtil.memCopy(srcBase + (long)(nativeFrame.imageStride >= 0 ? y : ih - 1 - y) * stride, dstBase + (long)y * rowBytes, rowBytes);
                    } else {
                        for (int y = 0; y < ih; y++) {
                            int sy = nativeFrame.imageStride >= 0 ? y : ih - 1 - y;
                            int from = sy * stride;
                            in.position(from); in.limit(from + rowBytes);
                            dst.position(y * rowBytes);
                            dst.put(in);
                            in.limit(in.capacity());
                        }
                    }
                    dst.position(0);
                } else {
                    dst.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(u.abgr());
                }
                tex.upload();
                lastUploadAtMs = System.currentTimeMillis();
                uploadedPts = u.ptsUs() < 0L ? Double.NaN : u.ptsUs() / 1_000_000.0;
                diagnosticUploadedFrames.incrementAndGet();
                lastUploadCostUs = Math.max(0L, (System.nanoTime() - uploadStarted) / 1_000L);
                if ("video".equals(kind)) McvAddonClient.notePlayback(mediaKey, durationSeconds, targetTime(), u.ptsUs() / 1_000_000.0, networkBufferAheadSeconds);
                textureUploaded = true;
                uploadedRevision = u.revision();
                if (reportVideoReady && "video".equals(kind) && !screenId.isBlank() && !mediaKey.isBlank()) {
                    firstFrameUploaded = true;
                    maybeReady();
                }
                if (!firstFrameLogged) {
                    firstFrameLogged = true;
                    LOGGER.info("[MCV-Addon] texture ready key={} kind={} size={}x{}", key, kind, iw, ih);
                }
            } catch (Throwable ex) {
                failedAt = System.currentTimeMillis();
                diag(screenId, "gpu_failed", ex.toString());
                LOGGER.error("[MCV-Addon] texture upload failed key={}", key, ex);
            } finally {
                releaseUploadFrame(u);
                uploadScheduled.set(false);
                if (!closed.get() && pendingUpload.get() != null) scheduleUpload();
            }
        }

        /**
         * Called after the render thread stalled: drops only the pending upload
         * frame and records the gap and current target time. The seek revision
         * is left unchanged.
         */
        synchronized void recoverAfterRenderStall(long gap) {
            if (closed.get()) return;
            releaseUploadFrame(pendingUpload.getAndSet(null));
            diag(screenId, "render_resume", "gapMs=" + gap + " target=" + String.format(java.util.Locale.ROOT, "%.3f", targetTime()) + " action=drop_pending_only");
        }

        @Override public void close() {
            if (!closed.compareAndSet(false, true)) return;
            McvAddonClient.releaseP2pMediaBuffer(screenId, mediaKey);
            textureUploaded = false;
            Identifier id = textureId; DynamicTexture tex = texture;
            textureId = null; texture = null;
            releaseUploadFrame(pendingUpload.getAndSet(null));
            Minecraft.getInstance().execute(() -> {
                if (id != null) Minecraft.getInstance().getTextureManager().release(id);
                else try { if (tex != null) tex.close(); } catch (Throwable ignored) {}
            });
        }

        private boolean queueDirectRgba(Frame source) {
            if (!"video".equals(kind) || source == null || source.image == null || source.image.length == 0
                    || source.imageChannels != 4 || !(source.image[0] instanceof ByteBuffer buffer)) return false;
            int iw = source.imageWidth, ih = source.imageHeight;
            long rowBytes = (long)iw * 4L, stride = Math.abs((long)source.imageStride);
            long lastRowEnd = (long)(ih - 1) * stride + rowBytes;
            long pixels = (long)iw * (long)ih;
            if (iw < 1 || ih < 1 || stride < rowBytes || lastRowEnd < 0L || lastRowEnd > buffer.remaining() || pixels > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("invalid RGBA frame bounds");
            }
            int[] arr = acquireAbgrBuffer((int)pixels);
            if (arr == null) {
                source.close();
                return true;
            }
            UploadFrame uploaded = new UploadFrame(iw, ih, arr, null, seekRevision, source.timestamp);
            boolean consumed = false;
            try {
                ByteBuffer in = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                int base = in.position();
                for (int y = 0; y < ih; y++) {
                    int offset = Math.toIntExact(base + (source.imageStride >= 0 ? y : ih - 1 - y) * stride);
                    in.limit(buffer.limit());
                    in.position(offset);
                    in.limit(Math.toIntExact(offset + rowBytes));
                    in.asIntBuffer().get(arr, y * iw, iw);
                }
                queueUpload(uploaded);
                consumed = true;
                return true;
            } finally {
                if (consumed) source.close();
                else releaseUploadFrame(uploaded);
            }
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("MCV-Addon");
    private static volatile long lastRenderDiagMs, lastRenderSubmitMs;
    private static final ConcurrentHashMap<String, ScreenState> SCREENS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, PlacementPreviewState> PREVIEWS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, AudioOnly> BOXES = new ConcurrentHashMap<>();
    private static final ExecutorService IO = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("mcv-media-", 0).factory());
    private static final long STALE_MS = 2_500L;
    private static final boolean MOBILE_RUNTIME = System.getenv().containsKey("FCL_NATIVEDIR") || System.getenv().containsKey("POJAV_NATIVEDIR") || System.getenv().containsKey("MOD_ANDROID_RUNTIME") || System.getProperty("java.runtime.name", "").toLowerCase(java.util.Locale.ROOT).contains("android");
    private static final boolean DESKTOP_HW_DECODE = !MOBILE_RUNTIME && !"false".equalsIgnoreCase(System.getProperty("mcv.addon.hwdecode", "true"));
    private static final Set<String> BAD_HW_DECODERS = ConcurrentHashMap.newKeySet();
    private static volatile String GPU_VENDOR_HINT = "";
    private static final AtomicBoolean GPU_VENDOR_LOGGED = new AtomicBoolean();
    private static final Object HW_PROBE_LOCK = new Object();

    private static volatile ListenerState LISTENER = new ListenerState(0,0,0,0,0);

    private record ListenerState(double x,double y,double z,double leftX,double leftZ) {}
    private record StereoGain(float left,float right) {}

    private static final class SpatialAudio {
        volatile double x, y, z;
        volatile double maxDistance = 32.0, volume = 1.0;
        private volatile double smoothGain = 0.0, smoothPan = 0.0;
        private volatile boolean initialized;

        void update(double x, double y, double z, double maxDistance, double volume) {
            this.x = x; this.y = y; this.z = z;
            this.maxDistance = Math.max(1.0, maxDistance);
            this.volume = Math.max(0.0, Math.min(1.0, volume));
        }

        StereoGain gains() {
            ListenerState listener = LISTENER;
            double dx = x - listener.x, dy = y - listener.y, dz = z - listener.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double targetGain = Math.max(0.0, Math.min(1.0, 1.0 - dist / Math.max(1.0, maxDistance))) * volume;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double targetPan = 0.0;
            if (horizontal > 1e-05) {
                double side = dx / horizontal * listener.leftX + dz / horizontal * listener.leftZ;
                targetPan = Math.max(-1.0, Math.min(1.0, -side));
            }
            // Exponential smoothing toward the target gain and pan.
            if (!initialized) {
                smoothGain = targetGain;
                smoothPan = targetPan;
                initialized = true;
            } else {
                smoothGain += (targetGain - smoothGain) * 0.35;
                smoothPan += (targetPan - smoothPan) * 0.35;
            }
            // Equal-power pan: pan -1..1 maps to an angle of 0..pi/2.
            double angle = (smoothPan + 1.0) * Math.PI * 0.25;
            return new StereoGain((float) (smoothGain * Math.cos(angle)), (float) (smoothGain * Math.sin(angle)));
        }
    }

    private static volatile BiConsumer<String, String> READY_LISTENER = (s, k) -> {};
    private static volatile BiConsumer<String, String> VISUAL_READY_LISTENER = (s, k) -> {};

    public static void setReadyListener(BiConsumer<String, String> listener) { READY_LISTENER = listener == null ? (s, k) -> {} : listener; }
    public static void setVisualReadyListener(BiConsumer<String, String> listener) { VISUAL_READY_LISTENER = listener == null ? (s, k) -> {} : listener; }
    public static void ackReady(String screenId, String mediaKey) { ScreenState s = SCREENS.get(screenId); if (s == null) return; MediaSession r = s.root; if (r != null) r.ackReady(mediaKey); }
    public static void ackVisualReady(String screenId, String visualKey) { ScreenState s = SCREENS.get(screenId); if (s != null) s.ackVisualReady(visualKey); }
    public static double bufferedSeconds(String screenId, String mediaKey) { ScreenState s = SCREENS.get(screenId); MediaSession m = s == null ? null : s.root; return m != null && m.mediaKey.equals(mediaKey) ? m.bufferedSeconds : 0; }
    public static boolean bufferedToEnd(String screenId, String mediaKey) { ScreenState s = SCREENS.get(screenId); MediaSession m = s == null ? null : s.root; return m != null && m.mediaKey.equals(mediaKey) && m.bufferedToEnd; }
    public static double durationSeconds(String screenId, String mediaKey) { ScreenState s = SCREENS.get(screenId); MediaSession m = s == null ? null : s.root; return m != null && m.mediaKey.equals(mediaKey) ? Math.max(0, m.durationSeconds) : 0; }
    public static boolean hasActiveVideoPlayback() {
        for (ScreenState s : SCREENS.values()) {
            MediaSession m = s.root;
            if (m != null && m.wantedPlaying && !m.wantedPaused) return true;
        }
        return false;
    }
}
