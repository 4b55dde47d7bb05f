/*
 * Plays images, GIFs, videos and their audio on in-game screens, placement previews and audio-only
 * boxes, all driven by server sync JSON. acceptSync and the remove methods keep the static
 * SCREENS, PREVIEWS and BOXES maps current; each screen or layer owns a MediaSession whose first
 * sync starts a decode loop on a virtual thread. Decoders hand frames to a latest-wins pending
 * slot, which the client thread copies into a DynamicTexture; submit then draws every session with
 * an uploaded texture as flat, folded or curved quads. AudioOnly workers decode PCM into a
 * MinecraftPcmSink that streams through a game OpenAL channel, optionally clocked by the video
 * session's target time.
 */
package com.renroren.mcvaddon;

import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;
import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.lwjgl.system.MemoryUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FrameGrabber;
import com.google.gson.JsonElement;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Iterator;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3fc;
import java.util.Comparator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import java.util.function.DoubleSupplier;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sound.sampled.AudioFormat;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;
import net.minecraft.client.sounds.SoundManager;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.SOFTSourceLatency;

import static org.bytedeco.ffmpeg.global.swscale.SWS_BILINEAR;

public final class MediaEngine {
    /**
     * One virtual thread per submitted task, named with an increasing suffix; decode loops, video
     * presenters and audio workers each block on their own thread instead of sharing a pool.
     */
    private static final ExecutorService IO = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("mcv-media-", 0L)
        .factory());

    /**
     * Receives (screenId, mediaKey) when a video session is buffered and showing a current frame;
     * starts as a no-op and is replaced through setReadyListener, and any exception it throws is
     * swallowed in announceReady.
     */
    private static volatile BiConsumer<String, String> READY_LISTENER = (screenId, mediaKey) -> { };

    /**
     * One decoded visual source. sync() records the commanded clock and, on its first call, starts
     * decodeLoop; decoder threads produce UploadFrame objects into pendingUpload, uploadLatest
     * copies them into the texture on the client thread, and close() stops every loop through the
     * shared closed flag.
     */
    private static final class MediaSession implements AutoCloseable {

        /**
         * A frame waiting for the client thread: either an ABGR int array (usually the shared
         * reusable buffer) or a native frame. revision ties it to the seekRevision current when it
         * was made, so frames from before a seek are discarded; ptsUs below zero means no
         * timestamp.
         */
        private record UploadFrame(int width, int height, int[] abgr, Frame nativeFrame, long revision, long ptsUs) { }

        final String key, source, kind, shape, screenId, mediaKey;
        final int offCol, offBottom, w, h, screenW, screenH;
        final long mediaSize;
        final boolean streamCache;
        final SpatialAudio spatial;
        /**
         * closed is the single stop signal polled by every loop of this session; readyReported
         * makes maybeReady announce only once per buffering cycle and is cleared whenever
         * buffering restarts.
         */
        final AtomicBoolean closed = new AtomicBoolean(), readyReported = new AtomicBoolean();
        final boolean reportVideoReady;
        /**
         * The last commanded clock: targetTime extrapolates from wantedTime plus the time elapsed
         * since serverSyncAt while wantedPlaying is set and wantedPaused is not.
         */
        volatile boolean wantedPlaying, wantedPaused;
        volatile double wantedTime;
        volatile long serverSyncAt;
        volatile DynamicTexture texture;
        volatile Identifier textureId;

        volatile boolean firstFrameLogged, firstFrameUploaded, textureUploaded;
        volatile boolean bufferComplete;
        volatile boolean bufferedToEnd;
        volatile boolean localBuffering;
        /**
         * Starts at -1 so no frame counts as matching seekRevision until one has really been
         * uploaded.
         */
        volatile long uploadedRevision = -1L;
        /**
         * requiredBufferSeconds is overwritten from the screen's prebufferSeconds on every update;
         * bufferedSeconds records how much the last prebuffer window actually covered.
         */
        volatile double bufferedSeconds, requiredBufferSeconds = 0.35, durationSeconds;
        volatile double networkBufferAheadSeconds;
        /**
         * failedAt stays 0 while healthy; a failure time lets retryDue rebuild the session three
         * seconds later.
         */
        volatile long failedAt, lastReadyReportAt, lastSeekAt;
        volatile boolean readyAcked;
        /**
         * Flips to true on the first sync; it gates both the single start of decodeLoop and
         * seek-revision bumps, so the initial clock never counts as a seek.
         */
        private final AtomicBoolean started = new AtomicBoolean();
        private volatile long lastSyncBufferMaintain;
        /**
         * Either the hardware decoder name or "software:<codec>"; unsafeHardwareSeek inspects it
         * for the hevc_ prefix and diagnostics report it.
         */
        volatile String activeDecoder = "software";
        volatile boolean hardwareDecode;
        volatile int hardwareRecoveries;
        /**
         * Random per session so a replacement session with the same key registers a different
         * texture identifier.
         */
        private final String textureKey = UUID.randomUUID().toString();
        volatile UrlPlaybackOptions network = UrlPlaybackOptions.NONE;
        volatile boolean canvasLayer;
        volatile boolean placementPreviewRaw;
        volatile int layoutZoomStep;
        volatile int layoutShiftPx;
        volatile int layoutShiftY;
        /**
         * Incremented on each clock jump; uploadLatest drops frames carrying an older value and
         * runRollingVideo clears its queue and prebuffers again when it sees a change.
         */
        volatile long seekRevision;
        private Consumer<BufferedImage> frameOutput = this::upload;
        private final AtomicLong decodedFrames = new AtomicLong(), presentedFrames = new AtomicLong();
        private volatile long lastDecodedAtMs, lastPresentedAtMs, lastUploadAtMs;
        private static final double PAUSED_CATCHUP_TOLERANCE_SECONDS = 0.12;
        private static final long LATE_PROGRESS_INTERVAL_MS = 125L;
        private volatile boolean pausedCatchupActive;
        private volatile long lastLateProgressDiagAt;
        /**
         * Starts true so the GIF loop begins from its poster; set again when a GIF reaches its end
         * or is stopped.
         */
        private volatile boolean gifFirstFrameRequested = true;
        /**
         * uploadedPts and submittedPts stay NaN until a timestamped frame is uploaded and drawn;
         * diagnostics turn NaN into -1.
         */
        private volatile double uploadedPts = Double.NaN, submittedPts = Double.NaN, diagnosticSourceFps;
        private volatile long lastGeometryAtMs, lastFrameChangeMs, lastGrabMs, lastUploadCostUs;
        private final AtomicLong diagnosticUploadedFrames = new AtomicLong(), submittedFrames = new AtomicLong(),
            geometrySubmissions = new AtomicLong();
        private long submittedUploadSerial, lastDiagnosticAt, lastDiagnosticFrames, lastDiagnosticRenders;
        private volatile RollingVideoBuffer diagnosticQueue;
        /**
         * Holds at most one frame; queueUpload replaces and releases any older one, so a slow
         * client thread sees only the newest picture.
         */
        private final AtomicReference<UploadFrame> pendingUpload = new AtomicReference<>();
        private final AtomicBoolean uploadScheduled = new AtomicBoolean();
        private final Object uploadBufferLock = new Object();
        /**
         * Single ABGR buffer shared by all producers of this session; reusableAbgrInUse is guarded
         * by uploadBufferLock and stays set until the frame holding the array is released.
         */
        private int[] reusableAbgr;
        private boolean reusableAbgrInUse;
        /**
         * Start at 1 rather than 0 so mediaBox's aspect and scale divisions stay finite before the
         * first upload.
         */
        private volatile int sourcePixelW = 1, sourcePixelH = 1;
        private volatile double presentationOffset;
        /**
         * -1 means no frame has been presented since the last seek; localDisplayedTime treats
         * negative values as unknown.
         */
        private volatile double lastPresentationPts = -1.0;
        private volatile long presentationClockAt;
        volatile boolean mcvLive;
        volatile long mcvLiveOriginUs;
        volatile Object mcvLiveSink, mcvLiveProbe;

        /**
         * Called once per render submission. It counts renders and compares the upload counter
         * with the one seen at the previous submission; for example, uploads at 10 against a
         * stored 9 count one newly displayed frame and stamp lastFrameChangeMs.
         */
        private void noteGeometry() {
            if (!visualReady()) return;
            long now = System.currentTimeMillis();
            lastGeometryAtMs = now;
            geometrySubmissions.incrementAndGet();
            long serial = diagnosticUploadedFrames.get();
            submittedPts = uploadedPts; if (serial != submittedUploadSerial) { submittedUploadSerial = serial; lastFrameChangeMs = now; submittedFrames.incrementAndGet(); }
        }

        /**
         * Returns null while the shared buffer is held by a queued or uploading frame, so callers
         * drop their frame rather than allocate; a size change such as 1280x720 (921600 ints)
         * reallocates the array.
         */
        private int[] acquireAbgrBuffer(int pixels) {
            synchronized (uploadBufferLock) {
                if (reusableAbgrInUse) return null;
                if (reusableAbgr == null || reusableAbgr.length != pixels) reusableAbgr = new int[pixels];
                reusableAbgrInUse = true;
                return reusableAbgr;
            }
        }

        /**
         * Null-safe. Closes any native frame and returns the shared array only when this frame
         * actually holds it, so releasing a frame built on another array leaves the flag alone.
         */
        private void releaseUploadFrame(UploadFrame frame) {
            if (frame == null) return;
            if (frame.nativeFrame() != null) {
                try {
                    frame.nativeFrame().close();
                } catch (Throwable ignored) {
                }
            }
            synchronized (uploadBufferLock) {
                if (frame.abgr() != null && frame.abgr() == reusableAbgr) reusableAbgrInUse = false;
            }
        }

        /**
         * Latest-wins hand-off: the displaced frame is released at once, then an upload task is
         * scheduled if none is pending.
         */
        private void queueUpload(UploadFrame frame) {
            UploadFrame replaced = pendingUpload.getAndSet(frame);
            if (replaced != null) releaseUploadFrame(replaced);
            scheduleUpload();
        }

        /**
         * A failure older than 3000 ms lets ScreenState.update replace the root session; 0 means
         * healthy and never matches.
         */
        boolean retryDue(long now) { return failedAt > 0L && now - failedAt >= 3000L; }

        /**
         * Drawable only while open and after a texture has been registered and filled at least
         * once.
         */
        boolean visualReady() {
            return !closed.get() && textureUploaded && textureId != null && texture != null;
        }

        boolean localBuffering() { return localBuffering; }

        /**
         * Ready requires no failure, a first uploaded frame from the current seek revision, a
         * finished prebuffer and no local rebuffering; the compareAndSet makes the announcement
         * happen once until readyReported is cleared again.
         */
        void maybeReady() {
            if (!closed.get() && failedAt == 0L && firstFrameUploaded && uploadedRevision == seekRevision && bufferComplete && !localBuffering && readyReported.compareAndSet(false, true)) {
                diag(screenId, "ready", "buffer=" + bufferedSeconds);
                announceReady(System.currentTimeMillis());
            }
        }

        /**
         * Convenience constructor for sessions with no known media size and no stream cache.
         */
        MediaSession(String key, String source, String kind, String shape, int offCol, int offBottom, int w, int h, int screenW, int screenH, SpatialAudio spatial, String screenId, String mediaKey, boolean reportVideoReady) {
            this(key, source, kind, shape, offCol, offBottom, w, h, screenW, screenH, spatial, screenId, mediaKey, 0L, false, reportVideoReady);
        }

        /**
         * Null screen and media ids become empty strings, so later isBlank and equals checks need
         * no null tests; serverSyncAt starts at construction time so targetTime is meaningful
         * before the first sync.
         */
        MediaSession(String key, String source, String kind, String shape, int offCol, int offBottom, int w, int h, int screenW, int screenH, SpatialAudio spatial, String screenId, String mediaKey, long mediaSize, boolean streamCache, boolean reportVideoReady) {
            this.key = key; this.source = source; this.kind = kind; this.shape = "RECTANGLE"; this.offCol = offCol; this.offBottom = offBottom;
            this.w = w; this.h = h; this.screenW = screenW; this.screenH = screenH; this.spatial = spatial;
            this.screenId = screenId == null ? "" : screenId; this.mediaKey = mediaKey == null ? "" : mediaKey; this.mediaSize = mediaSize; this.streamCache = streamCache; this.reportVideoReady = reportVideoReady;
            this.serverSyncAt = System.currentTimeMillis();
        }
        /**
         * Synchronized so concurrent syncs and normalizeOutOfRangeClock update the clock fields
         * together. Times more than 0.25 s past a known duration are clamped to 1 ms before the
         * end.
         */
        synchronized void sync(boolean playing, boolean paused, double time, long serverTimeMs) {
            long now = System.currentTimeMillis();
            if (durationSeconds > 0.0 && time > durationSeconds + 0.25) {
                diag(screenId, "seek_clamp_out_of_range", "requested=" + String.format(Locale.ROOT, "%.3f", time) + " duration=" + String.format(Locale.ROOT, "%.3f", durationSeconds));
                time = Math.max(0.0, durationSeconds - 0.001);
            }
            double current = targetTime();
            // Small backward corrections while playing are absorbed: with a local clock of 10.00
            // and a request of 9.40, time becomes 9.90, the difference is 0.10 s (under 0.35) and
            // no seek happens.
            if (playing && !paused && wantedPlaying && !wantedPaused && time < current && current - time < 1.5) time = Math.max(time, current - 0.10);
            double diff = Math.abs(time - current);
            // A paused-state catch-up counts as a clock jump and bumps the seek revision.
            boolean userAdjustedPauseState = started.get() && playing && paused && !wantedPaused && localBehindTarget(time);
            // A seek is a jump over 0.35 s while playing, any change above 0.04 s while stopped or
            // paused, or a paused frame that has fallen behind its target.
            boolean seek = (playing && !paused && diff > 0.35) || (!playing || paused) && Math.abs(time - this.wantedTime) > 0.04 || userAdjustedPauseState;
            // A GIF going from playing to stopped (not paused) restarts from its poster; the
            // pending frame is released so an older animation frame does not replace it.
            boolean gifNoClockReset = "gif".equals(kind) && started.get() && wantedPlaying && !playing && !paused;
            if (gifNoClockReset) { gifFirstFrameRequested = true; releaseUploadFrame(pendingUpload.getAndSet(null)); }
            // The revision is bumped only after the first sync, so the initial position does not
            // count as a seek.
            if (started.get() && seek) seekRevision = LivePlayback.nextRevision(seekRevision, mcvLive);
            this.wantedTime = Math.max(0.0, time);
            serverSyncAt = now;
            wantedPaused = paused;
            wantedPlaying = playing;
            // Local rebuffering is meaningless while stopped or paused, so the flag is dropped and
            // resumes fresh.
            if (!playing || paused) localBuffering = false;
            // Re-evaluate the catch-up state once the target has been updated.
            if (userAdjustedPauseState) pausedCatchupNeeded();
            // Only indexed local-or-cacheable videos with a media key take part: each sync reports
            // the playhead, and buffer maintenance is throttled to once per 500 ms, using the
            // indexed duration until the decoder knows its own.
            if ("video".equals(kind) && mediaSize > 0L && (!network.online() || network.cacheable()) && !mediaKey.isBlank()) {
                double playhead = targetTime();
                McvAddonClient.noteP2pPlayhead(mediaKey, playhead);
                if (now - lastSyncBufferMaintain >= 500L) {
                    lastSyncBufferMaintain = now;
                    double duration = durationSeconds > 0.0 ? durationSeconds : McvAddonClient.indexedDurationSeconds(mediaKey);
                    if (duration > 0.0) McvAddonClient.maintainP2pMediaBuffer(screenId, mediaKey, source, mediaSize, playhead, duration);
                }
            }
            // First sync only: the prefetch starts at the wantedTime just stored, then the decode
            // loop is submitted once for the session's lifetime.
            if (started.compareAndSet(false, true)) {
                if ("video".equals(kind) && mediaSize > 0L && (!network.online() || network.cacheable()) && !mediaKey.isBlank()) {
                    McvAddonClient.prefetchSelectedVideo(screenId, mediaKey, source, mediaSize, wantedTime, network.headers());
                }
                IO.submit(this::decodeLoop);
            }
        }

        /**
         * Called on every screen update with the server's videoReady flag. Until the server
         * confirms, a ready announcement is repeated at most every 500 ms; a confirmation stops
         * the repeats.
         */
        void retryReady(long now, boolean serverAck) {
            maybeReady();
            if (!reportVideoReady || !"video".equals(kind) || !readyReported.get()) return;
            if (serverAck) { readyAcked = true; return; }
            readyAcked = false;
            if (now - lastReadyReportAt >= 500L) announceReady(now);
        }

        void ackReady(String mediaKey) { if (this.mediaKey.equals(mediaKey)) readyAcked = true; }

        /**
         * Only reporting video sessions that have reached ready and have both ids announce;
         * lastReadyReportAt drives the 500 ms repeat interval in retryReady.
         */
        void announceReady(long now) {
            if (!reportVideoReady || !"video".equals(kind) || !readyReported.get() || screenId.isBlank() || mediaKey.isBlank()) return;
            lastReadyReportAt = now;
            try { READY_LISTENER.accept(screenId, mediaKey); } catch (Throwable ignored) { }
        }

        /**
         * Keeps the commanded clock inside the media: max is one frame before the end, e.g.
         * duration 10 s at 25 fps gives 9.96. A request of 12 s is logged and clamped to 9.96;
         * 9.99 is clamped silently. Both cases bump seekRevision.
         */
        private synchronized void normalizeOutOfRangeClock(double duration, double fps) {
            if (duration <= 0.0) return;
            double max = Math.max(0.0, duration - 1.0 / Math.max(1.0, fps));
            if (wantedTime > duration + 0.25) {
                double requested = wantedTime; wantedTime = max; serverSyncAt = System.currentTimeMillis(); seekRevision++;
                diag(screenId, "seek_clamp_out_of_range", "requested=" + String.format(Locale.ROOT, "%.3f", requested) + " duration=" + String.format(Locale.ROOT, "%.3f", duration));
            } else if (wantedTime > max) { wantedTime = max; serverSyncAt = System.currentTimeMillis(); seekRevision++; }
        }

        /**
         * Extrapolates the commanded clock: wantedTime 5.0 synced 2000 ms ago while playing gives
         * 7.0; while paused or stopped it stays 5.0.
         */
        double targetTime() {
            double target = wantedTime + (wantedPlaying && !wantedPaused ? (System.currentTimeMillis() - serverSyncAt) / 1000.0 : 0.0);
            // Once the duration is known, the target is clamped to just before the end.
            return durationSeconds > 0.0 ? Math.min(target, Math.max(0.0, durationSeconds - 0.001)) : target;
        }

        /**
         * Prefers the timestamp of the uploaded texture, then the last presentation timestamp, and
         * returns -1 when neither is known.
         */
        private double localDisplayedTime() {
            double uploaded = uploadedPts;
            if (Double.isFinite(uploaded) && uploaded >= 0.0) return uploaded;
            uploaded = lastPresentationPts;
            return Double.isFinite(uploaded) && uploaded >= 0.0 ? uploaded : -1.0;
        }

        /**
         * Targets within the first 0.12 s never count as behind; otherwise an unknown displayed
         * time or a lag over 0.12 s does, e.g. target 5.00 with 4.80 shown is behind.
         */
        private boolean localBehindTarget(double target) {
            double displayed = localDisplayedTime();
            return target > PAUSED_CATCHUP_TOLERANCE_SECONDS
                && (displayed < 0.0 || target - displayed > PAUSED_CATCHUP_TOLERANCE_SECONDS);
        }

        /**
         * Whether a paused video still has to catch up to its target time because
         * the displayed frame lags behind it. Logs when this state changes.
         */
        private boolean pausedCatchupNeeded() {
            double target = targetTime();
            double displayed = localDisplayedTime();
            // Only video sessions that are started but paused can need catch-up; the diagnostic
            // fires only on transitions.
            boolean active = "video".equals(kind) && wantedPlaying && wantedPaused && localBehindTarget(target);
            if (active != pausedCatchupActive) {
                pausedCatchupActive = active;
                diag(screenId, active ? "paused_catchup_start" : "paused_catchup_done",
                    "target=" + String.format(Locale.ROOT, "%.3f", target)
                        + " displayed=" + String.format(Locale.ROOT, "%.3f", displayed));
            }
            return active;
        }

        /**
         * Frames are presented while playing, and also while paused if the paused picture still
         * has to reach its target.
         */
        private boolean videoPresentationActive() {
            boolean catchup = pausedCatchupNeeded();
            return wantedPlaying && (!wantedPaused || catchup);
        }

        /**
         * Seeking is treated as unsafe when an HEVC hardware decoder is active.
         */
        private boolean unsafeHardwareSeek() {
            // A null decoder name is treated as empty, so it never matches the hevc_ prefix.
            String decoder = activeDecoder == null ? "" : activeDecoder.toLowerCase(Locale.ROOT);
            return hardwareDecode && decoder.startsWith("hevc_");
        }

        // Decodes the session's media until it is closed: static images are uploaded once,
        // GIFs and other non-video kinds are paced frame by frame, and videos are handed to
        // the rolling video pipeline (falling back to software decoding on hardware failure).
        private void decodeLoop() {
            // Registers this session's closed flag for media reads; every exit path must call
            // leave, including the early return for a blank source.
            MediaReadScope.enter(closed);
            if (source == null || source.isBlank()) {
                MediaReadScope.leave();
                return;
            }
            // Declared outside the try so the finally block can close whatever was opened,
            // whichever branch failed.
            FFmpegFrameGrabber grabber = null;
            VideoPrebuffer.Window window = null;
            try {
                try (Java2DFrameConverter conv = new Java2DFrameConverter()) {
                    boolean staticImage = "image".equals(kind) || "logo".equals(kind);
                    boolean video = "video".equals(kind);
                    boolean gif = "gif".equals(kind);
                    diag(screenId, "opening", kind);
                    if (staticImage) {
                        // Still images are decoded once (possibly from the soft cache), uploaded
                        // once, and the thread then ends; nothing repaints them afterwards.
                        BufferedImage image = loadStaticImageOnce(source, mediaKey, mediaSize);
                        upload(image);
                    } else if (!video) {
                        BufferedImage gifPoster = null;
                        if (gif) {
                            // The poster fixes the logical size of the GIF and is shown
                            // immediately, before the grabber has even opened.
                            gifPoster = loadGifPosterOnce(source, mediaKey, mediaSize);
                            sourcePixelW = gifPoster.getWidth();
                            sourcePixelH = gifPoster.getHeight();
                            upload(gifPoster, 0L);
                            gifFirstFrameRequested = false;
                            diag(screenId, "gif_layout",
                                    "poster=" + sourcePixelW + "x" + sourcePixelH
                                    + " policy=logical-screen-locked");
                        }
                        grabber = openGrabber(source, mediaKey, mediaSize, network);
                        if (gif) {
                            // RGBA output at the poster's size
                            grabber.setPixelFormat(avutil.AV_PIX_FMT_RGBA);
                            grabber.setImageWidth(Math.max(2, sourcePixelW));
                            grabber.setImageHeight(Math.max(2, sourcePixelH));
                            grabber.setImageScalingFlags(SWS_BILINEAR);
                        }
                        // Sizing and pixel format must be set before start, which is why the GIF
                        // settings come first.
                        grabber.start();
                        if (network.online()) {
                            diag(screenId, "url_stream", "client_direct=true format=" + grabber.getFormat());
                        }
                        // FFmpeg reports length in microseconds; an unknown length becomes 0,
                        // which disables every duration clamp below.
                        double duration = Math.max(0.0, grabber.getLengthInTime() / 1E06);
                        durationSeconds = duration;
                        // Clamps a commanded time beyond the end before the first frame is
                        // decoded, using at least 1 fps for the one-frame margin.
                        normalizeOutOfRangeClock(duration, Math.max(1.0, grabber.getVideoFrameRate()));
                        // primedAt stays -1 until playback position has been fixed; wasPaused
                        // starts true so the first playing iteration records the start position.
                        double primedAt = -1.0;
                        boolean wasPaused = true;
                        // Per-frame delay for GIFs from the reported rate, at least 10 ms: 10 fps
                        // gives 100 ms, 200 fps gives 10 ms.
                        long gifFrameDelayMs = gif
                                ? Math.max(10L, (long) Math.ceil(1000.0 / Math.max(1.0, grabber.getFrameRate())))
                                : 0L;
                        while (!closed.get()) {
                            double target = targetTime();
                            if (duration > 0.0) {
                                target = Math.min(target, Math.max(0.0, duration - 0.001));
                            }
                            boolean pausedNow = !wantedPlaying || wantedPaused;
                            // Restart request: show the poster again, rewind to 0 and wait one
                            // frame delay before decoding continues, unless paused.
                            if (gif && gifFirstFrameRequested) {
                                // Restart the GIF from its poster frame.
                                upload(gifPoster, 0L);
                                gifFirstFrameRequested = false;
                                grabber.setTimestamp(0L);
                                primedAt = 0.0;
                                if (!pausedNow) {
                                    Thread.sleep(gifFrameDelayMs);
                                }
                                continue;
                            }
                            boolean seekWhilePaused = pausedNow
                                    && primedAt >= 0.0
                                    && Math.abs(target - primedAt) > 0.1;
                            if (video && (!bufferComplete || seekWhilePaused
                                    || !bufferedToEnd && bufferedSeconds + 0.002 < requiredBufferSeconds)) {
                                if (window != null) {
                                    window.close();
                                }
                                firstFrameUploaded = false;
                                bufferComplete = false;
                                readyReported.set(false);
                                readyAcked = false;
                                double need = duration > 0.0
                                        ? Math.min(requiredBufferSeconds, Math.max(0.0, duration - target))
                                        : requiredBufferSeconds;
                                diag(screenId, "buffering", "target=" + need);
                                window = VideoPrebuffer.decode(grabber, target, need, closed::get, prebufferedFrame -> {
                                    BufferedImage bi = conv.convert(prebufferedFrame);
                                    if (bi != null) {
                                        upload(bi, prebufferedFrame.timestamp);
                                    }
                                }, !unsafeHardwareSeek());
                                primedAt = target;
                                bufferedSeconds = window.seconds;
                                bufferedToEnd = window.eof;
                                bufferComplete = true;
                                maybeReady();
                            }
                            // While paused or stopped the loop only polls every 10 ms; the
                            // displayed frame stays as it was.
                            if (pausedNow) {
                                wasPaused = true;
                                Thread.sleep(10L);
                                continue;
                            }
                            // On resume the start position is recorded once, then normal decoding
                            // continues.
                            if (wasPaused) {
                                wasPaused = false;
                                primedAt = target;
                            }
                            boolean owned = false;
                            Frame frame;
                            if (window != null && !window.frames.isEmpty()) {
                                frame = window.frames.removeFirst();
                                owned = true;
                            } else {
                                double actual = Math.max(0.0, grabber.getTimestamp() / 1E06);
                                if (video && !unsafeHardwareSeek()
                                        && Math.abs(actual - target) > 0.75
                                        && System.currentTimeMillis() - lastSeekAt > 1000L) {
                                    lastSeekAt = System.currentTimeMillis();
                                    grabber.setVideoTimestamp((long) (target * 1E06));
                                }
                                // Reads are checked against the read scope right after each grab
                                // so a closed session stops promptly.
                                frame = grabber.grabImage();
                                MediaReadScope.check();
                            }
                            // A null frame at the end of a GIF triggers the poster restart; for
                            // other kinds the loop waits 30 ms and tries again.
                            if (frame == null) {
                                if (gif) {
                                    gifFirstFrameRequested = true;
                                    continue;
                                }
                                Thread.sleep(30L);
                                continue;
                            }
                            try {
                                double pts = frame.timestamp / 1E06;
                                if (video && !awaitVideoPts(pts)) {
                                    continue;
                                }
                                // GIF frames are copied straight from the RGBA buffer; other kinds
                                // go through the Java2D converter and the ARGB upload path.
                                if (gif) {
                                    if (queueGifRgba(frame)) {
                                        presentedFrames.incrementAndGet();
                                        lastPresentedAtMs = System.currentTimeMillis();
                                    }
                                } else {
                                    BufferedImage image = conv.convert(frame);
                                    if (image != null) {
                                        upload(image);
                                    }
                                }
                                // Non-video kinds pace themselves by sleep: the GIF delay, or 1000
                                // / fps with at least 1 fps and 1 ms.
                                if (!video) {
                                    Thread.sleep(gif ? gifFrameDelayMs
                                            : Math.max(1L, (long) (1000.0 / Math.max(1.0, grabber.getFrameRate()))));
                                }
                            } finally {
                                if (owned) {
                                    frame.close();
                                }
                            }
                            primedAt = targetTime();
                        }
                    } else {
                        // Video branch: indexed media first starts the network opening, then
                        // startVideoGrabber probes hardware decoders; endOpening is called once
                        // the grabber has started.
                        if (mediaSize > 0L
                                && (!network.online() || network.cacheable())
                                && !mediaKey.isBlank()) {
                            McvAddonClient.beginP2pOpening(screenId, mediaKey);
                        }
                        McvAddonClient.primeVideoOpening(screenId, mediaKey, source, mediaSize);
                        boolean directRgba = true;
                        StartedVideoGrabber startedVideo = startVideoGrabber(source, mediaKey,
                                mediaSize, network, screenId, directRgba);
                        MediaReadScope.endOpening();
                        grabber = startedVideo.grabber();
                        // Software grabbers are labelled with a software: prefix so diagnostics
                        // and unsafeHardwareSeek can tell them apart.
                        activeDecoder = startedVideo.hardware()
                                ? startedVideo.decoder()
                                : "software:" + startedVideo.decoder();
                        hardwareDecode = startedVideo.hardware();
                        // Output size is capped before the first frame is pulled so every decoded
                        // frame already has the texture size.
                        configureVideoOutput(grabber, w, h, shape, screenId);
                        diag(screenId, "gpu_pipeline",
                                "decode=" + activeDecoder + " hw=" + hardwareDecode + " directRgba=" + directRgba
                                + " render=gpu-texture upload=native-frame-single-copy+memcopy scale="
                                + (directRgba ? "ffmpeg" : "java2d-mask"));
                        if (network.online()) {
                            diag(screenId, "url_stream", "client_direct=true format=" + grabber.getFormat());
                        }
                        // A hardware failure anywhere in playback bans that decoder for the
                        // process and reruns the rolling pipeline on a freshly opened software
                        // grabber; software failures go straight to the outer handler.
                        try {
                            runRollingVideo(grabber);
                        } catch (Throwable hwFailure) {
                            if (!hardwareDecode) {
                                throw hwFailure;
                            }
                            // Ban the failing hardware decoder and continue immediately in software.
                            String detail = errorDetail(hwFailure);
                            banHardwareDecoder(startedVideo.decoder(), screenId, hwFailure);
                            diag(screenId, "hw_runtime_fallback",
                                    "decoder=" + startedVideo.decoder() + " cause=" + detail
                                    + " immediateSoftware=true");
                            try {
                                grabber.close();
                            } catch (Throwable ignored) {
                            }
                            grabber = openGrabber(source, mediaKey, mediaSize, network, null, directRgba);
                            grabber.start();
                            activeDecoder = "software:fallback_from_" + startedVideo.decoder();
                            hardwareDecode = false;
                            configureVideoOutput(grabber, w, h, shape, screenId);
                            runRollingVideo(grabber);
                        }
                    }
                }
            } catch (Throwable ex) {
                if (!closed.get()) {
                    failedAt = System.currentTimeMillis();
                    if (network.online()) {
                        McvAddonClient.requestOnlineRefresh(screenId, mediaKey);
                    }
                    diag(screenId, network.online() ? "url_failed" : "failed", ex.toString());
                    LOGGER.error("[MCV-Addon] decoder failed key={} kind={}", key, kind, ex);
                }
            } finally {
                if (window != null) {
                    window.close();
                }
                try {
                    if (grabber != null) {
                        grabber.close();
                    }
                } catch (Throwable ignored) {
                }
            }
            MediaReadScope.leave();
        }

        // Waits until the presentation clock reaches pts; false if the frame should be dropped.
        private boolean awaitVideoPts(double pts) throws InterruptedException {
            while (!closed.get()) {
                if (!videoPresentationActive()) {
                    return false;
                }
                double delta = pts - targetTime();
                // Up to 2 ms early counts as due, which avoids a final sleep that would overshoot.
                if (delta <= 0.002) {
                    return delta >= -0.12;
                }
                if (delta > 1.0) {
                    return false;
                }
                Thread.sleep(Math.max(1L, Math.min(8L, (long) Math.ceil(delta * 1000.0))));
            }
            return false;
        }

        /**
         * Used by the screen's audio as its shared clock, so audio follows the same extrapolated
         * target as the picture.
         */
        double videoPresentationTime() {
            return targetTime();
        }

        /**
         * Returns the same extrapolated target time; the queue argument does not affect the
         * result.
         */
        private double continuousVideoTime(RollingVideoBuffer queue) {
            return targetTime();
        }

        /**
         * Producer/consumer pipeline: this thread decodes ahead into a RollingVideoBuffer while a
         * presenter task pulls frames whose time has come. A change of seekRevision clears the
         * queue and prebuffers again from the new target; LivePlayback may take the whole job
         * instead.
         */
        private void runRollingVideo(FFmpegFrameGrabber grabber) throws Exception {

            if (LivePlayback.runVideo(this, grabber)) {
                return;
            }

            // The queue holds at most 192 MiB of decoded frames; hasRoom and offer report when it
            // is full.
            var queue = new RollingVideoBuffer(192L * 1024L * 1024L);
            diagnosticQueue = queue;
            var producerDone = new AtomicBoolean();
            var duration = Math.max(0, grabber.getLengthInTime() / 1_000_000d);
            var sourceFps = Math.max(1d, grabber.getVideoFrameRate());
            diagnosticSourceFps = sourceFps;
            durationSeconds = duration;
            normalizeOutOfRangeClock(duration, sourceFps);
            // NaN means no startup buffer has been prepared; later seeks compare against it to
            // avoid re-preparing within 3 s of the same spot.
            var p2pPreparedAt = Double.NaN;
            if (mediaSize > 0 && (!network.online() || network.cacheable())
                    && !mediaKey.isBlank() && duration > 0) {
                var startAt = targetTime();
                if (McvAddonClient.prepareP2pStartupBuffer(screenId, mediaKey, source,
                        mediaSize, startAt, duration)) {
                    p2pPreparedAt = startAt;
                    // Setting localBuffering holds the presenter until the buffer health check
                    // below sees enough data ahead.
                    localBuffering = true;
                }
            }
            // Presenter task on its own virtual thread; it stops when the session closes or the
            // producer finishes, and cancel(true) interrupts its sleeps.
            Future<?> presenter = IO.submit(() -> {
                try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                    while (!closed.get() && !producerDone.get()) {
                        if (!videoPresentationActive() || localBuffering) {
                            Thread.sleep(5);
                            continue;
                        }
                        var clock = continuousVideoTime(queue);
                        // Lower the presentation rate when decoding is slow or the network buffer runs thin.
                        int budgetFps = lastGrabMs > 90 || networkBufferAheadSeconds < .5
                                ? 8
                                : lastGrabMs > 55 || networkBufferAheadSeconds < 1.5
                                        ? 15
                                        : lastGrabMs > 35
                                                ? 20
                                                : Math.min(30, (int) Math.ceil(diagnosticSourceFps));
                        long minGap = 1000L / Math.max(1, budgetFps);
                        if (lastPresentedAtMs > 0
                                && System.currentTimeMillis() - lastPresentedAtMs < minGap) {
                            Thread.sleep(2);
                            continue;
                        }
                        // Returns the frame due at the current clock, or null when nothing is due
                        // yet.
                        Frame dueFrame = queue.pollDue(clock);
                        if (dueFrame == null) {
                            Thread.sleep(3);
                            continue;
                        }
                        // A true result means the frame was consumed by the direct RGBA path;
                        // otherwise this task still owns it and closes it, even after a render
                        // failure.
                        boolean transferred = false;
                        try {
                            transferred = presentDecodedVideoFrame(dueFrame, converter);
                        } catch (Throwable renderEx) {
                            failedAt = System.currentTimeMillis();
                            diag(screenId, "render_frame_failed", renderEx.toString());
                        } finally {
                            if (!transferred) {

                                try {
                                    dueFrame.close();
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Throwable loopEx) {
                    if (!closed.get()) {
                        failedAt = System.currentTimeMillis();
                        diag(screenId, "render_loop_failed", loopEx.toString());
                    }
                }
            });
            // seenRevision starts at -1 so the first iteration always prebuffers; decodedAt stays
            // -1 until a frame is known, which disables catch-up seeks.
            long seenRevision = -1L;
            long lastMediaBufferMaintain = 0L;
            long lastBufferHealth = 0L;
            double decodedAt = -1d;
            boolean eof = false;
            long stalePtsSince = 0L;
            double lastAdvancingPts = -1d;
            try (Java2DFrameConverter preview = new Java2DFrameConverter()) {
                while (!closed.get()) {
                    long now = System.currentTimeMillis();
                    double target = continuousVideoTime(queue);
                    if (duration > 0) {
                        target = Math.min(target, Math.max(0, duration - 1d / sourceFps));
                    }
                    // Network buffer upkeep for indexed media, at most once per second, around the
                    // current target.
                    if (mediaSize > 0 && (!network.online() || network.cacheable())
                            && !mediaKey.isBlank() && duration > 0
                            && now - lastMediaBufferMaintain >= 1_000) {
                        lastMediaBufferMaintain = now;
                        McvAddonClient.maintainP2pMediaBuffer(screenId, mediaKey, source,
                                mediaSize, target, duration);
                    }
                    // Buffer health every 200 ms: while rebuffering, playback resumes once ahead
                    // reaches min(3.0, max(0.2, remaining)), e.g. 3 s with 10 s left but only 0.5
                    // s with 0.5 s left; healthy playback with under 0.8 s (or under 2 s) ahead
                    // asks for a rescue.
                    if (mediaSize > 0 && (!network.online() || network.cacheable())
                            && !mediaKey.isBlank() && duration > 0
                            && now - lastBufferHealth >= 200) {
                        lastBufferHealth = now;
                        var remaining = Math.max(0, duration - target);
                        var ahead = McvAddonClient.cachedAheadSeconds(
                                mediaKey, mediaSize, target, duration);
                        networkBufferAheadSeconds = ahead;

                        var recover = Math.min(3.0, Math.max(.2, remaining));
                        if (localBuffering) {
                            McvAddonClient.rescueP2pMediaBuffer(screenId, mediaKey, source,
                                    mediaSize, target, duration);
                            if (remaining <= .05 || ahead + .002 >= recover) {
                                localBuffering = false;
                                // Resetting seenRevision forces a fresh prebuffer from the current
                                // target, because the queue may be far behind after the pause.
                                seenRevision = -1L;
                                diag(screenId, "rebuffer_resume",
                                        "ahead=" + String.format(Locale.ROOT, "%.2f", ahead));
                            }
                        } else if (remaining > .25 && ahead < .8) {
                            McvAddonClient.rescueP2pMediaBuffer(screenId, mediaKey, source,
                                    mediaSize, target, duration);
                            diag(screenId, "rebuffer_low_hint",
                                    "ahead=" + String.format(Locale.ROOT, "%.2f", ahead));
                        } else if (ahead < 2.0) {
                            McvAddonClient.rescueP2pMediaBuffer(screenId, mediaKey, source,
                                    mediaSize, target, duration);
                        }
                    }
                    // New seek revision: presentation state, queue and ready flags are reset so
                    // the server must see ready again; a startup buffer is prepared again only if
                    // the target moved over 3 s from the last prepared spot.
                    long revision = seekRevision;
                    if (seenRevision != revision) {

                        presentationOffset = 0d;
                        lastPresentationPts = -1d;
                        presentationClockAt = now;
                        seenRevision = revision;
                        stalePtsSince = 0L;
                        lastAdvancingPts = -1d;
                        queue.clear();
                        eof = false;
                        bufferedToEnd = false;
                        bufferComplete = false;
                        readyReported.set(false);
                        readyAcked = false;
                        if (mediaSize > 0 && (!network.online() || network.cacheable())
                                && !mediaKey.isBlank() && duration > 0
                                && (Double.isNaN(p2pPreparedAt)
                                || Math.abs(target - p2pPreparedAt) > 3)
                                && McvAddonClient.prepareP2pStartupBuffer(screenId,
                                        mediaKey, source, mediaSize, target, duration)) {
                            p2pPreparedAt = target;
                            localBuffering = true;
                        }
                        releaseUploadFrame(pendingUpload.getAndSet(null));
                        diag(screenId, "buffering", "target=" + requiredBufferSeconds);
                        // Prebuffer aborts if the session closes or another seek arrives; the
                        // first decoded frame is shown at once as a preview.
                        try (var window = VideoPrebuffer.decode(grabber, target, requiredBufferSeconds,
                                () -> closed.get() || seekRevision != revision,
                                sourceFrame -> {
                                    // The window keeps the original frame for queuing, so the
                                    // preview works on a clone and closes it unless the direct
                                    // path consumed it.
                                    Frame first = sourceFrame.clone();
                                    boolean transferred = false;
                                    try {
                                        transferred = presentDecodedVideoFrame(first, preview);
                                    } finally {
                                        if (!transferred) first.close();
                                    }
                                }, !unsafeHardwareSeek())) {
                            decodedFrames.addAndGet(window.frames.size());
                            decodedAt = window.frames.isEmpty()
                                    ? grabber.getTimestamp() / 1_000_000d
                                    : window.frames.peekLast().timestamp / 1_000_000d;
                            // Peek before remove: a rejected frame stays in the window, whose
                            // close releases it along with the rest.
                            while (!window.frames.isEmpty()) {
                                Frame ready = window.frames.peekFirst();
                                if (!queue.offerOwned(ready)) {
                                    throw new IllegalStateException("prebuffer exceeds rolling queue");
                                }
                                window.frames.removeFirst();
                            }
                            bufferedSeconds = window.seconds;
                            bufferedToEnd = window.eof;
                            // End of media counts only when the window reached EOF and covered the
                            // target to within 0.15 s of a known duration.
                            eof = window.eof && (duration <= 0 || target + window.seconds >= duration - .15);
                            bufferComplete = true;
                            maybeReady();
                        } catch (InterruptedException ex) {
                            if (closed.get()) break;
                            seenRevision = -1L;
                            continue;
                        }
                    }
                    now = System.currentTimeMillis();
                    // Nothing is decoded while paused, stopped or at the end; the loop polls every
                    // 5 ms.
                    if (!videoPresentationActive() || eof) {
                        Thread.sleep(5);
                        continue;
                    }
                    var ahead = queue.tailSeconds() - continuousVideoTime(queue);
                    // Decoding pauses once the queue reaches max(0.35 s, required buffer) beyond
                    // the clock, or when the queue is full.
                    if (ahead >= Math.max(.35, requiredBufferSeconds) || !queue.hasRoom()) {
                        Thread.sleep(3);
                        continue;
                    }
                    var liveTarget = continuousVideoTime(queue);
                    var liveLag = decodedAt < 0d ? 0d : liveTarget - decodedAt;
                    var pictureStale = lastPresentedAtMs <= 0L
                            || now - lastPresentedAtMs > 400L;
                    // Catch-up seek when the decoder trails the clock by over 0.55 s, the last
                    // seek was over 1.2 s ago, the decoder permits automatic seeks, and either no
                    // frame has been shown for 400 ms or the lag exceeds 3 s.
                    if (liveLag > .55 && now - lastSeekAt > 1_200
                            && !Dav1dFrameGrabber.avoidAutomaticSeek(unsafeHardwareSeek(), activeDecoder)
                            && (pictureStale || liveLag > 3.0)) {
                        lastSeekAt = now;
                        queue.clear();
                        releaseUploadFrame(pendingUpload.getAndSet(null));
                        grabber.setVideoTimestamp((long) (liveTarget * 1_000_000d));
                        diag(screenId, "video_clock_catchup",
                                "lag=" + String.format(Locale.ROOT, "%.3f", liveLag));
                    }
                    long grabStarted = System.nanoTime();
                    var decoded = grabber.grabImage();
                    MediaReadScope.check();
                    // Grab time feeds the presenter's frame-rate budget.
                    lastGrabMs = Math.max(0L, (System.nanoTime() - grabStarted) / 1_000_000L);
                    // A null frame is the real end only near a known duration: 60 s at 30 fps
                    // means a target of 59.85 s or later. Otherwise it is a stall: playback is
                    // held, the network buffer is rescued and the decoder seeks back to the
                    // target.
                    if (decoded == null) {
                        var nowTarget = continuousVideoTime(queue);
                        var realEnd = duration > 0
                                && nowTarget >= Math.max(0d, duration - Math.max(.15d, 2d / sourceFps));
                        if (realEnd) {
                            eof = true;
                            bufferedToEnd = true;
                            continue;
                        }
                        localBuffering = true;
                        McvAddonClient.rescueP2pMediaBuffer(screenId, mediaKey, source,
                                mediaSize, nowTarget, duration);
                        diag(screenId, "video_stall", "decoder=" + activeDecoder
                                + " target=" + String.format(Locale.ROOT, "%.3f", nowTarget)
                                + " decodedAt=" + String.format(Locale.ROOT, "%.3f", decodedAt));
                        if (!Dav1dFrameGrabber.avoidAutomaticSeek(unsafeHardwareSeek(), activeDecoder)) {
                            try {
                                grabber.setVideoTimestamp((long) (Math.max(0d, nowTarget) * 1_000_000d));
                            } catch (Throwable ignored) {
                            }
                        }
                        Thread.sleep(15);
                        continue;
                    }
                    decodedFrames.incrementAndGet();
                    lastDecodedAtMs = System.currentTimeMillis();
                    decodedAt = decoded.timestamp / 1_000_000d;
                    // Timestamps that advance by more than 4 ms reset the stall timer. If they
                    // stop while the clock runs over 0.65 s ahead for more than 1.4 s, the
                    // IOException reaches decodeLoop, which falls back to software when the
                    // decoder is hardware.
                    if (decodedAt > lastAdvancingPts + .004d) {
                        lastAdvancingPts = decodedAt;
                        stalePtsSince = 0L;
                    } else if (videoPresentationActive() && targetTime() - decodedAt > .65d) {
                        if (stalePtsSince == 0L) stalePtsSince = lastDecodedAtMs;
                        if (lastDecodedAtMs - stalePtsSince > 1_400L) {
                            diag(screenId, "decoder_pts_stalled",
                                    "decoder=" + activeDecoder
                                            + " pts=" + String.format(Locale.ROOT, "%.3f", decodedAt)
                                            + " target=" + String.format(Locale.ROOT, "%.3f", targetTime()));
                            throw new IOException("decoder PTS stopped advancing");
                        }
                    } else {
                        stalePtsSince = 0L;
                    }

                    // Late frames beyond max(0.35 s, 3 frames) are dropped while something was
                    // shown within 125 ms; otherwise the queue is cleared and this late frame is
                    // kept so the picture keeps moving. Diagnostics are limited to one per second.
                    var lateBy = targetTime() - decodedAt;
                    if (lateBy > Math.max(.35d, 3d / sourceFps)) {
                        long progressNow = System.currentTimeMillis();

                        if (lastPresentedAtMs > 0L && progressNow - lastPresentedAtMs < LATE_PROGRESS_INTERVAL_MS) {
                            queue.noteDropped();
                            continue;
                        }
                        queue.clear();
                        if (progressNow - lastLateProgressDiagAt >= 1_000L) {
                            lastLateProgressDiagAt = progressNow;
                            diag(screenId, "late_frame_progress",
                                    "lateMs=" + Math.round(lateBy * 1000.0)
                                            + " pts=" + String.format(Locale.ROOT, "%.3f", decodedAt));
                        }
                    }

                    // A full queue drops the frame and counts it.
                    if (!queue.offer(decoded)) queue.noteDropped();
                }
            } finally {
                producerDone.set(true);
                presenter.cancel(true);
                queue.close();
                if (diagnosticQueue == queue) diagnosticQueue = null;
            }
        }

        /**
         * Tries the direct RGBA copy first, which takes ownership and returns true. The Java2D
         * fallback uploads a converted image but returns false, so the caller still closes the
         * frame.
         */
        private boolean presentDecodedVideoFrame(Frame frame,
                                                 Java2DFrameConverter converter) {
            if (queueDirectRgba(frame)) {
                presentedFrames.incrementAndGet();
                lastPresentedAtMs = System.currentTimeMillis();
                return true;
            }
            var image = converter.convert(frame);
            if (image != null) {
                upload(image, frame.timestamp);
                presentedFrames.incrementAndGet();
                lastPresentedAtMs = System.currentTimeMillis();
            }
            return false;
        }

        /**
         * Copies a GIF frame's RGBA bytes into the shared ABGR buffer. Bounds check: the last row
         * ends at (height - 1) * stride + width * 4, e.g. 100x50 with stride 400 needs 20000 bytes
         * from the buffer position. Returns false when the buffer is busy, so the frame is
         * skipped.
         */
        private boolean queueGifRgba(Frame frame) {
            if (!"gif".equals(kind)) return false;
            if (frame == null || frame.image == null || frame.image.length == 0)
                return false;
            if (!(frame.image[0] instanceof ByteBuffer src)) return false;
            int fw = frame.imageWidth;
            int fh = frame.imageHeight;
            int stride = Math.abs(frame.imageStride);
            int rowBytes = fw * 4;
            if (fw < 1 || fh < 1 || stride < rowBytes) return false;
            var in = src.duplicate();
            int base = in.position();
            long needed = (long) (fh - 1) * stride + rowBytes;
            if (needed < 0 || needed > in.limit() - base) return false;
            int[] pixels = acquireAbgrBuffer(fw * fh);
            if (pixels == null) return false;
            var upload = new UploadFrame(fw, fh, pixels, null,
                    seekRevision, frame.timestamp);
            try {
                for (int y = 0; y < fh; y++) {
                    // A negative stride means the rows are stored bottom-up.
                    int sy = frame.imageStride >= 0 ? y : fh - 1 - y;
                    int from = base + sy * stride;
                    int row = y * fw;
                    for (int x = 0; x < fw; x++) {
                        int p = from + x * 4;
                        int r = in.get(p) & 255;
                        int g = in.get(p + 1) & 255;
                        int b = in.get(p + 2) & 255;
                        int a = in.get(p + 3) & 255;
                        // Packs R into the low byte and A into the high byte, the same ABGR layout
                        // the upload path writes.
                        pixels[row + x] = (a << 24) | (b << 16) | (g << 8) | r;
                    }
                }
                queueUpload(upload);
                return true;
            } catch (Throwable ex) {
                releaseUploadFrame(upload);
                throw ex;
            }
        }

        private void upload(BufferedImage bi) {
            upload(bi, -1L);
        }

        /**
         * Downscales oversized images first, then reads ARGB pixels and swaps red and blue in
         * place: 0xFF112233 becomes 0xFF332211.
         */
        private void upload(BufferedImage bi, long ptsUs) {
            if (closed.get() || bi == null) return;
            bi = limitTextureImage(bi);
            int iw = bi.getWidth();
            int ih = bi.getHeight();
            int[] pixels = acquireAbgrBuffer(iw * ih);
            if (pixels == null) return;
            try {
                bi.getRGB(0, 0, iw, ih, pixels, 0, iw);
                // Swap red and blue to turn ARGB into ABGR.
                for (int i = 0; i < pixels.length; i++) {
                    int c = pixels[i];
                    pixels[i] = (c & 0xff00ff00)
                            | ((c >>> 16) & 255)
                            | ((c & 255) << 16);
                }
                // Frames carry the seek revision current when conversion finished; uploadLatest
                // discards them if a seek happened meanwhile.
                queueUpload(new UploadFrame(iw, ih, pixels, null, seekRevision, ptsUs));
            } catch (Throwable ex) {
                releaseUploadFrame(new UploadFrame(iw, ih, pixels, null, seekRevision, ptsUs));
                throw ex;
            }
        }

        /**
         * At most one upload task is queued on the client thread; uploadLatest clears the flag and
         * reschedules itself if a newer frame has arrived.
         */
        private void scheduleUpload() {
            if (uploadScheduled.compareAndSet(false, true)) {
                Minecraft.getInstance().execute(this::uploadLatest);
            }
        }

        /**
         * Runs on the client thread. It discards frames from closed sessions or older seek
         * revisions, rebuilds the texture when the size changes, copies the pixels, uploads, and
         * then updates the timing and readiness state that maybeReady and diagnostics read.
         */
        private void uploadLatest() {
            UploadFrame frame = pendingUpload.getAndSet(null);
            long uploadStarted = System.nanoTime();
            try {
                if (closed.get() || frame == null || frame.revision() != seekRevision) return;
                int iw = frame.width(), ih = frame.height();
                // GIFs keep the poster's logical size once known; every other kind takes its size
                // from each frame.
                if (!"gif".equals(kind) || sourcePixelW <= 1 || sourcePixelH <= 1) { sourcePixelW = iw; sourcePixelH = ih; }
                DynamicTexture tex = texture;
                // The identifier is created once per session from key and textureKey, then
                // sanitized; a size change releases the old texture under that id before the new
                // one is registered.
                if (tex == null || tex.getPixels() == null || tex.getPixels().getWidth() != iw || tex.getPixels().getHeight() != ih) {
                    if (textureId == null) textureId = Identifier.fromNamespaceAndPath("mcv-addon", sanitize(key + "-" + textureKey));
                    if (tex != null) Minecraft.getInstance().getTextureManager().release(textureId);
                    tex = new DynamicTexture(() -> "MCV " + key, new NativeImage(iw, ih, false));
                    texture = tex;
                    Minecraft.getInstance().getTextureManager().register(textureId, tex);
                }
                ByteBuffer dst = tex.getPixels().getPixelBytes();
                dst.clear();
                if (frame.nativeFrame() != null) {
                    Frame nativeFrame = frame.nativeFrame();
                    if (nativeFrame.image == null || nativeFrame.image.length == 0 || !(nativeFrame.image[0] instanceof ByteBuffer src)) throw new IllegalStateException("native RGBA frame lost before upload");
                    int rowBytes = iw * 4;
                    int stride = Math.abs(nativeFrame.imageStride);
                    final int pixelBytes = Math.multiplyExact(Math.multiplyExact(iw, ih), 4);
                    if (stride < rowBytes) throw new IllegalStateException("invalid native RGBA stride " + stride + " < " + rowBytes);
                    ByteBuffer in = src.duplicate();
                    // Contiguous top-down rows go in one copy, either a native memCopy between
                    // direct buffers or a buffer put limited to the frame size.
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
                    // Each ABGR int is written little-endian, so the bytes land in memory as R, G,
                    // B, A.
                    dst.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(frame.abgr());
                }
                tex.upload();
                lastUploadAtMs = System.currentTimeMillis();
                uploadedPts = frame.ptsUs() < 0L ? Double.NaN : frame.ptsUs() / 1_000_000.0;
                diagnosticUploadedFrames.incrementAndGet();
                lastUploadCostUs = Math.max(0L, (System.nanoTime() - uploadStarted) / 1_000L);
                // Playback reporting passes the frame time in seconds; a frame without a timestamp
                // gives a negative value here.
                if ("video".equals(kind)) McvAddonClient.notePlayback(mediaKey, durationSeconds, targetTime(), frame.ptsUs() / 1_000_000.0, networkBufferAheadSeconds);
                textureUploaded = true;
                uploadedRevision = frame.revision();
                // Only reporting video sessions on a named screen track readiness; layers and
                // previews just become drawable.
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
                releaseUploadFrame(frame);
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
            diag(screenId, "render_resume", "gapMs=" + gap + " target=" + String.format(Locale.ROOT, "%.3f", targetTime()) + " action=drop_pending_only");
        }

        /**
         * Idempotent. Clearing the id and texture first makes visualReady false, so rendering
         * stops at once; the texture is released on the client thread, or closed directly if it
         * was never registered.
         */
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

        /**
         * Video frames with 4 channels are read as little-endian ints, which turns RGBA bytes 11
         * 22 33 FF into 0xFF332211 (ABGR). Bad bounds throw. A busy buffer closes the frame and
         * still returns true, because the frame has been consumed, only dropped.
         */
        private boolean queueDirectRgba(Frame source) {
            if (!"video".equals(kind) || source == null || source.image == null || source.image.length == 0
                    || source.imageChannels != 4 || !(source.image[0] instanceof ByteBuffer buffer)) return false;
            int iw = source.imageWidth, ih = source.imageHeight;
            long rowBytes = iw * 4L, stride = Math.abs((long)source.imageStride);
            long lastRowEnd = (ih - 1) * stride + rowBytes;
            long pixels = (long)iw * ih;
            if (iw < 1 || ih < 1 || stride < rowBytes || lastRowEnd < 0L || lastRowEnd > buffer.remaining() || pixels > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("invalid RGBA frame bounds");
            }
            int[] abgr = acquireAbgrBuffer((int)pixels);
            if (abgr == null) {
                source.close();
                return true;
            }
            UploadFrame uploaded = new UploadFrame(iw, ih, abgr, null, seekRevision, source.timestamp);
            boolean consumed = false;
            try {
                ByteBuffer in = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                int base = in.position();
                for (int y = 0; y < ih; y++) {
                    // Bottom-up frames (negative stride) are read from the last row upward;
                    // toIntExact turns an offset overflow into an exception.
                    int offset = Math.toIntExact(base + (source.imageStride >= 0 ? y : ih - 1 - y) * stride);
                    in.limit(buffer.limit());
                    in.position(offset);
                    in.limit(Math.toIntExact(offset + rowBytes));
                    in.asIntBuffer().get(abgr, y * iw, iw);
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

    /**
     * The grabber already started, the decoder or codec name used for labels, and whether it is a
     * hardware decoder.
     */
    private record StartedVideoGrabber(FFmpegFrameGrabber grabber, String decoder, boolean hardware) {}
    private static volatile long lastRenderDiagMs, lastRenderSubmitMs;
    /**
     * Keyed by screen, preview and box id; sync messages create entries and the removal paths
     * close them.
     */
    private static final ConcurrentHashMap<String, ScreenState> SCREENS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, PlacementPreviewState> PREVIEWS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, AudioOnly> BOXES = new ConcurrentHashMap<>();
    /**
     * Entries missing from a sync survive 2.5 s since their last sighting, so one incomplete
     * message does not tear down playback.
     */
    private static final long STALE_MS = 2_500L;
    /**
     * Detected from launcher environment variables or an Android runtime name; it lowers texture
     * limits and disables hardware decoding.
     */
    private static final boolean MOBILE_RUNTIME = System.getenv().containsKey("FCL_NATIVEDIR") || System.getenv().containsKey("POJAV_NATIVEDIR") || System.getenv().containsKey("MOD_ANDROID_RUNTIME") || System.getProperty("java.runtime.name", "").toLowerCase(Locale.ROOT).contains("android");
    /**
     * Hardware decoding can be turned off with the system property mcv.addon.hwdecode=false.
     */
    private static final boolean DESKTOP_HW_DECODE = !MOBILE_RUNTIME && !"false".equalsIgnoreCase(System.getProperty("mcv.addon.hwdecode", "true"));
    /**
     * Decoders that failed once stay banned for the rest of the process, across all screens.
     */
    private static final Set<String> BAD_HW_DECODERS = ConcurrentHashMap.newKeySet();
    private static volatile String GPU_VENDOR_HINT = "";
    private static final AtomicBoolean GPU_VENDOR_LOGGED = new AtomicBoolean();
    /**
     * Serializes hardware probing so two sessions never open trial decoders at the same time.
     */
    private static final Object HW_PROBE_LOCK = new Object();

    /**
     * Immutable snapshot replaced on each render submit and read from audio threads; the zero
     * default puts the listener at the origin.
     */
    private static volatile ListenerState LISTENER = new ListenerState(0,0,0,0,0);

    private record ListenerState(double x,double y,double z,double leftX,double leftZ) {}
    private record StereoGain(float left,float right) {}

    /**
     * Position, range and volume of one sound source, plus smoothed gain and pan computed against
     * the current listener snapshot.
     */
    private static final class SpatialAudio {
        volatile double x, y, z;
        volatile double maxDistance = 32.0, volume = 1.0;
        private volatile double smoothGain = 0.0, smoothPan = 0.0;
        private volatile boolean initialized;

        /**
         * Range is at least 1 block and volume is clamped to 0..1.
         */
        void update(double x, double y, double z, double maxDistance, double volume) {
            this.x = x; this.y = y; this.z = z;
            this.maxDistance = Math.max(1.0, maxDistance);
            this.volume = Math.max(0.0, Math.min(1.0, volume));
        }

        /**
         * Gain falls linearly to zero at maxDistance: 8 blocks away with range 32 and volume 1
         * gives 0.75. Pan is the horizontal direction projected on the listener's left vector,
         * negated so a source on the left gives a negative pan.
         */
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
    /**
     * Receives (screenId, visualKey) when a screen first becomes drawable for a given visual key;
     * guarded like READY_LISTENER.
     */
    private static volatile BiConsumer<String, String> VISUAL_READY_LISTENER = (s, k) -> {};

    /**
     * A null listener installs a no-op so callers never need null checks.
     */
    public static void setReadyListener(BiConsumer<String, String> listener) { READY_LISTENER = listener == null ? (s, k) -> {} : listener; }
    public static void setVisualReadyListener(BiConsumer<String, String> listener) { VISUAL_READY_LISTENER = listener == null ? (s, k) -> {} : listener; }
    /**
     * Acknowledgements for unknown screens or another media key are ignored.
     */
    public static void ackReady(String screenId, String mediaKey) { ScreenState s = SCREENS.get(screenId); if (s == null) return; MediaSession r = s.root; if (r != null) r.ackReady(mediaKey); }
    public static void ackVisualReady(String screenId, String visualKey) { ScreenState s = SCREENS.get(screenId); if (s != null) s.ackVisualReady(visualKey); }
    /**
     * These readers return 0 or false unless the root session still plays the same media key, so a
     * stale key yields no figures.
     */
    public static double bufferedSeconds(String screenId, String mediaKey) { ScreenState s = SCREENS.get(screenId); MediaSession m = s == null ? null : s.root; return m != null && m.mediaKey.equals(mediaKey) ? m.bufferedSeconds : 0; }
    public static boolean bufferedToEnd(String screenId, String mediaKey) { ScreenState s = SCREENS.get(screenId); MediaSession m = s == null ? null : s.root; return m != null && m.mediaKey.equals(mediaKey) && m.bufferedToEnd; }
    public static double durationSeconds(String screenId, String mediaKey) { ScreenState s = SCREENS.get(screenId); MediaSession m = s == null ? null : s.root; return m != null && m.mediaKey.equals(mediaKey) ? Math.max(0, m.durationSeconds) : 0; }
    /**
     * True when any screen's root session is commanded to play and not paused.
     */
    public static boolean hasActiveVideoPlayback() {
        for (ScreenState s : SCREENS.values()) {
            MediaSession m = s.root;
            if (m != null && m.wantedPlaying && !m.wantedPaused) return true;
        }
        return false;
    }

// Builds a diagnostic snapshot of at most 8 active video sessions.
public static JsonArray mediaDiagnostics(long now){
JsonArray out=new JsonArray();
for(ScreenState s:SCREENS.values()){
MediaSession m=s.root;
if(out.size()>=8)break;
if(m!=null&&!m.closed.get()&&"video".equals(m.kind)&&!m.mediaKey.isBlank()){
JsonObject j=new JsonObject();
j.addProperty("screen",s.id);
j.addProperty("key",m.mediaKey);
j.addProperty("session",m.textureKey);
j.addProperty("source",m.network.online()?"url":"server");
j.addProperty("online",m.network.online());
j.addProperty("occluded",s.occluded);
j.addProperty("viewEpoch",s.viewEpoch);
j.addProperty("generation",s.mediaGeneration);
j.addProperty("seekRevision",m.seekRevision);
j.addProperty("durationMs",diagMillis(m.durationSeconds));
j.addProperty("targetMs",diagMillis(m.targetTime()));
j.addProperty("playing",m.wantedPlaying);
j.addProperty("paused",m.wantedPaused);
j.addProperty("buffering",m.localBuffering);
j.addProperty("pausedCatchup",m.pausedCatchupActive);
j.addProperty("textureReady",m.visualReady());
j.addProperty("frameRevisionMatches",m.uploadedRevision==m.seekRevision);
j.addProperty("uploadMs",diagMillis(m.uploadedPts));
j.addProperty("displayedMs",diagMillis(m.submittedPts));
j.addProperty("uploadAgeMs",diagAge(now,m.lastUploadAtMs));
j.addProperty("renderAgeMs",diagAge(now,m.lastGeometryAtMs));
j.addProperty("frameAgeMs",diagAge(now,m.lastFrameChangeMs));
j.addProperty("decodeAgeMs",diagAge(now,m.lastDecodedAtMs));
j.addProperty("controlAgeMs",diagAge(now,m.serverSyncAt));
j.addProperty("serverEchoMs",s.serverTime);
j.addProperty("decodedFrames",m.decodedFrames.get());
j.addProperty("uploadedFrames",m.diagnosticUploadedFrames.get());
j.addProperty("displayedFrames",m.submittedFrames.get());
j.addProperty("grabMs",m.lastGrabMs);
j.addProperty("uploadCostUs",m.lastUploadCostUs);
j.addProperty("pendingUpload",m.pendingUpload.get()!=null);
j.addProperty("decoder",m.activeDecoder);
j.addProperty("hardwareDecode",m.hardwareDecode);
j.addProperty("sourceFps",Double.isFinite(m.diagnosticSourceFps)?m.diagnosticSourceFps:0.0);
j.addProperty("pixelWidth",m.sourcePixelW);
j.addProperty("pixelHeight",m.sourcePixelH);
RollingVideoBuffer q=m.diagnosticQueue;
double tail=q==null?Double.NaN:q.tailSeconds();
// Decoded-ahead time is the queue tail minus the target, reported as 0 when there is no queue or
// tail.
j.addProperty("decodedAheadMs",Double.isFinite(tail)?Math.max(0L,diagMillis(tail-m.targetTime())):0L);
// Rates are measured since the previous diagnostics call; -1 on the first sample.
long sample=m.lastDiagnosticAt==0L?0L:Math.max(1L,now-m.lastDiagnosticAt);
long frames=m.submittedFrames.get();
long renders=m.geometrySubmissions.get();
j.addProperty("frameFps",sample==0L?-1L:Math.min(1000L,Math.max(0L,Math.round((frames-m.lastDiagnosticFrames)*1000.0/sample))));
j.addProperty("renderFps",sample==0L?-1L:Math.min(1000L,Math.max(0L,Math.round((renders-m.lastDiagnosticRenders)*1000.0/sample))));
m.lastDiagnosticAt=now;
m.lastDiagnosticFrames=frames;
m.lastDiagnosticRenders=renders;
AudioOnly a=s.screenAudio;
MinecraftPcmSink sink=a==null?null:a.liveSink;
j.addProperty("audioPresent",a!=null);
j.addProperty("audioSameContainer",a!=null&&Objects.equals(a.source,m.source));
// Audio counts as paused when any of these holds: no audio, not playing, paused, no sink, or a
// paused sink.
j.addProperty("audioPaused",a==null||!a.playing||a.paused||sink==null||sink.paused);
j.addProperty("audioOutputEstimated",true);
j.addProperty("audioOutputMs",sink==null?-1L:diagMillis(sink.lastOutputPtsSeconds));
j.addProperty("audioOutputAgeMs",sink==null?-1L:diagAge(now,sink.lastOutputObservedAt));
j.addProperty("audioPcmStartMs",sink==null?-1L:diagMillis(sink.timeline.headSeconds()));
j.addProperty("audioPcmEndMs",sink==null?-1L:diagMillis(sink.tailSeconds()));
j.addProperty("audioPcmBytes",sink==null?0:sink.timeline.queuedBytes());
j.addProperty("audioSilenceFrames",sink==null?0L:sink.timeline.silenceFrames());
j.addProperty("audioDroppedFrames",sink==null?0L:sink.timeline.droppedFrames());
j.addProperty("audioGrabMs",a==null?0L:a.lastGrabMs);
out.add(j);
}
}
// LivePlayback adds its own fields to the collected array before it is returned.
return LivePlayback.enrich(out,SCREENS);
}

/**
 * Rounds seconds to milliseconds, e.g. 1.2345 gives 1235; NaN, infinite and negative inputs give
 * -1.
 */
private static long diagMillis(double seconds){
return Double.isFinite(seconds)&&seconds>=0.0?Math.round(seconds*1000.0):-1L;
}

// Age in ms, clamped to one week; -1 when never set.
private static long diagAge(long now,long at){
return at<=0L?-1L:Math.max(0L,Math.min(604800000L,now-at));
}

/**
 * Shorthand overloads; missing options default to no network options, automatic decoder and no
 * forced RGBA.
 */
private static FFmpegFrameGrabber openGrabber(String source,String key,long size){
return openGrabber(source,key,size,UrlPlaybackOptions.NONE);
}

private static FFmpegFrameGrabber openGrabber(String source,String key,long size,UrlPlaybackOptions network){
return openGrabber(source,key,size,network,null,false);
}

private static FFmpegFrameGrabber openGrabber(String source,String key,long size,UrlPlaybackOptions network,String decoder){
return openGrabber(source,key,size,network,decoder,false);
}

/**
 * Live sources are handed to LivePlayback. HTTP(S) sources with a size and key, offline or
 * cacheable, read through the client media stream (size capped to int range); other HTTP(S) URLs
 * must be allowed as direct input or fail.
 */
private static FFmpegFrameGrabber openGrabber(String source,String key,long size,UrlPlaybackOptions network,String decoder,boolean rgbaVideo){
try{
if(LivePlayback.isLiveSource(source))return LivePlayback.openLive(source,network);
boolean byteCache=(!network.online()||network.cacheable())&&size>0L&&key!=null&&!key.isBlank()&&(source.startsWith("http://")||source.startsWith("https://"));
if(!byteCache&&source!=null&&(source.startsWith("http://")||source.startsWith("https://"))&&!OnlineVodFrameGrabber.allowsDirectInput(source,network.online(),network.cacheable()))
throw new IllegalStateException("Mod media requires UDP range; direct TCP media is disabled");
FFmpegFrameGrabber grabber=byteCache
?new OnlineVodFrameGrabber(McvAddonClient.openMediaStream(key,source,size,network.headers(),network.online()),(int)Math.min(Integer.MAX_VALUE,size))
:new OnlineVodFrameGrabber(source);
// FFmpeg option units: rw_timeout 8 s and analyzeduration 1 s in microseconds, probesize 1 MiB in
// bytes.
grabber.setOption("rw_timeout","8000000");
grabber.setOption("probesize","1048576");
grabber.setOption("analyzeduration","1000000");
if(decoder!=null&&!decoder.isBlank())grabber.setVideoCodecName(decoder);
if(rgbaVideo)grabber.setPixelFormat(avutil.AV_PIX_FMT_RGBA);
// 16-bit signed samples match mixSpatialSamples, which only accepts ShortBuffers.
grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
// Network options are applied last, after the default options have been set.
network.apply(grabber,source);
return grabber;
}catch(Throwable thrown){
// Checked exceptions propagate unchanged without being declared.
throw rethrow(thrown);
}
}

// Probes the codec, then tries each hardware decoder candidate (verified by decoding one frame) before falling back to software.
private static StartedVideoGrabber startVideoGrabber(String source,String key,long size,UrlPlaybackOptions network,String screenId,boolean rgbaVideo)throws Exception{
FFmpegFrameGrabber probe=openGrabber(source,key,size,network,null,rgbaVideo);
// A probe that fails to start is closed before the error propagates.
try{probe.start();}catch(Throwable thrown){try{probe.close();}catch(Throwable ignored){}throw thrown;}
probe=Dav1dFrameGrabber.wrap(probe);
String codec=probe.getVideoCodecName()==null?"":probe.getVideoCodecName().toLowerCase(Locale.ROOT);
// Without hardware decoding, or without candidates for the codec, the started probe itself is
// returned as the software grabber.
if(!DESKTOP_HW_DECODE)return new StartedVideoGrabber(probe,codec,false);
List<String> candidates=hardwareDecoders(codec);
if(candidates.isEmpty())return new StartedVideoGrabber(probe,codec,false);
diag(screenId,"hw_candidates","codec="+codec+" gpu="+(GPU_VENDOR_HINT.isBlank()?"unknown":GPU_VENDOR_HINT)+" online="+network.online()+" candidates="+String.join(",",candidates));
// The probe is closed before candidates open, so at most one extra grabber is open per trial.
try{probe.close();}catch(Throwable ignored){}
Throwable last=null;
synchronized(HW_PROBE_LOCK){
for(String decoder:candidates){
if(BAD_HW_DECODERS.contains(decoder))continue;
try{
// Decoders this FFmpeg build lacks are skipped, and so are lookup errors.
if(avcodec.avcodec_find_decoder_by_name(decoder)==null)continue;
}catch(Throwable ignored){
continue;
}
FFmpegFrameGrabber hw=openGrabber(source,key,size,network,decoder,rgbaVideo);
try{
hw.start();
// A candidate only counts once it has decoded a real frame inside a bounded probe read scope.
MediaReadScope.beginProbe(8388608L,1500L);
Frame proof=hw.grabImage();
MediaReadScope.check();
MediaReadScope.endProbe();
if(proof==null)throw new IllegalStateException("hardware decoder produced no frame");
try{proof.close();}catch(Throwable ignored){}
// After the proof frame the trial grabber is closed and a fresh one is opened, so playback does
// not start after the consumed frame.
try{hw.close();}catch(Throwable ignored){}
FFmpegFrameGrabber verified=hw=openGrabber(source,key,size,network,decoder,rgbaVideo);
verified.start();
diag(screenId,"hw_decode","decoder="+decoder+" verified=frame");
return new StartedVideoGrabber(verified,decoder,true);
}catch(Throwable ex){
last=ex;
MediaReadScope.endProbe();
banHardwareDecoder(decoder,screenId,ex);
diag(screenId,"hw_probe_failed","decoder="+decoder+" cause="+errorDetail(ex)+" banned=true");
try{hw.close();}catch(Throwable ignored){}
}
}
}
if(last!=null)diag(screenId,"hw_fallback",last.getClass().getSimpleName());
// When no candidate works, a new software grabber is opened; the codec name labels it.
FFmpegFrameGrabber sw=openGrabber(source,key,size,network,null,rgbaVideo);
sw.start();
return new StartedVideoGrabber(sw,codec,false);
}

/**
 * Detection runs until it finds something; once the hint is set it is reused and logged only once.
 */
private static void captureGpuVendorOnRenderThread(){
if(!GPU_VENDOR_HINT.isBlank())return;
String hint=detectGpuVendorWithoutGraphicsApi();
if(!hint.isBlank()){
GPU_VENDOR_HINT=hint;
if(GPU_VENDOR_LOGGED.compareAndSet(false,true))LOGGER.info("[MCV-Addon] GPU vendor detected: {} source=system",hint);
}
}

// Reads PCI vendor ids of DRM cards from sysfs (Linux only).
private static String detectGpuVendorWithoutGraphicsApi(){
String os=System.getProperty("os.name","").toLowerCase(Locale.ROOT);
if(!os.contains("linux"))return "";
boolean nvidia=false;
boolean intel=false;
boolean amd=false;
try(Stream<Path> cards=Files.list(Path.of("/sys/class/drm"))){
for(Path card:cards.filter(p->p.getFileName().toString().matches("card[0-9]+")).toList()){
Path vendor=card.resolve("device/vendor");
if(!Files.isRegularFile(vendor))continue;
String id=Files.readString(vendor).trim().toLowerCase(Locale.ROOT);
if("0x10de".equals(id)){nvidia=true;continue;}
if("0x8086".equals(id)){intel=true;continue;}
if(!"0x1002".equals(id)&&!"0x1022".equals(id))continue;
amd=true;
}
}catch(Throwable ignored){}
StringBuilder out=new StringBuilder();
if(nvidia)out.append("nvidia ");
if(intel)out.append("intel ");
if(amd)out.append("amd ");
return out.toString().trim();
}

/**
 * Maps the codec name to a decoder base and adds _cuvid for an nvidia hint and _qsv for an intel
 * hint; an unknown vendor tries both, amd alone gets none. Example: "h264" with "intel" gives
 * [h264_qsv]. Only Windows and Linux get candidates, and banned names are removed.
 */
private static List<String> hardwareDecoders(String codec){
if(codec.contains("av1"))return List.of();
String base;
if(!codec.contains("264")&&!codec.contains("avc")){
if(!codec.contains("hevc")&&!codec.contains("265")){
if(codec.contains("vp9")){
base="vp9";
}else if(codec.contains("av1")){
base="av1";
}else{
if(!codec.contains("mpeg2"))return List.of();
base="mpeg2";
}
}else{
base="hevc";
}
}else{
base="h264";
}
String os=System.getProperty("os.name","").toLowerCase(Locale.ROOT);
if(!os.contains("win")&&!os.contains("linux"))return List.of();
String gpu=GPU_VENDOR_HINT;
if(gpu==null||gpu.isBlank()){
gpu=detectGpuVendorWithoutGraphicsApi();
if(!gpu.isBlank())GPU_VENDOR_HINT=gpu;
}
ArrayList<String> out=new ArrayList<>(2);
if(gpu.contains("nvidia"))out.add(base+"_cuvid");
if(gpu.contains("intel"))out.add(base+"_qsv");
if(out.isEmpty()&&!gpu.contains("amd")){
out.add(base+"_cuvid");
out.add(base+"_qsv");
}
out.removeIf(BAD_HW_DECODERS::contains);
return out;
}

/**
 * Blank names are ignored; the diagnostic is sent only when the decoder is newly banned.
 */
private static void banHardwareDecoder(String decoder,String screenId,Throwable cause){
if(decoder!=null&&!decoder.isBlank()){
if(BAD_HW_DECODERS.add(decoder))diag(screenId,"hw_banned","decoder="+decoder+" cause="+(cause==null?"unknown":cause.getClass().getSimpleName()));
return;
}
}

private static boolean isFatalHardwareDecoderFailure(Throwable ex){
if(ex==null)return false;
String m=String.valueOf(ex.getMessage()).toLowerCase(Locale.ROOT);
return m.contains("hardware decoder produced no frame")||m.contains("avcodec_open2")||m.contains("could not open codec")||m.contains("no device")||m.contains("unsupported device")||m.contains("device failed")||m.contains("hwaccel initialisation returned error");
}

/**
 * Class name plus the message with line breaks flattened, e.g. "IOException:read failed".
 */
private static String errorDetail(Throwable ex){
if(ex==null)return "unknown";
String m=ex.getMessage();
return ex.getClass().getSimpleName()+(m!=null&&!m.isBlank()?":"+m.replace('\n',' ').replace('\r',' '):"");
}

private static boolean isRecoverableHardwareStreamFailure(Throwable ex){
if(ex instanceof IllegalStateException)return true;
String m=String.valueOf(ex==null?"":ex.getMessage()).toLowerCase(Locale.ROOT);
return m.contains("timestamp")||m.contains("frame")||m.contains("eof")||m.contains("buffer")||m.contains("temporar")||m.contains("resource temporarily unavailable");
}

/**
 * Soft references let the garbage collector drop decoded images under memory pressure; still
 * images and GIF posters share the map through different key prefixes.
 */
private static final ConcurrentHashMap<String,SoftReference<BufferedImage>> STATIC_IMAGE_CACHE=new ConcurrentHashMap<>();
private static final ConcurrentHashMap<String,Object> STATIC_IMAGE_LOCKS=new ConcurrentHashMap<>();

// Loads a still image once per key; results are softly cached and loads are serialized per key.
private static BufferedImage loadStaticImageOnce(String source,String mediaKey,long mediaSize)throws Exception{
if(mediaKey!=null&&!mediaKey.isBlank())McvAddonClient.touchMediaAccess(mediaKey);
String cacheKey=mediaKey!=null&&!mediaKey.isBlank()?mediaKey:source==null?"":"url:"+source;
SoftReference<BufferedImage> ref=STATIC_IMAGE_CACHE.get(cacheKey);
BufferedImage cached=ref==null?null:ref.get();
if(cached!=null)return cached;
Object lock=STATIC_IMAGE_LOCKS.computeIfAbsent(cacheKey,k->new Object());
synchronized(lock){
ref=STATIC_IMAGE_CACHE.get(cacheKey);
cached=ref==null?null:ref.get();
if(cached!=null)return cached;
BufferedImage image;
if(source!=null&&(source.startsWith("http://")||source.startsWith("https://"))){
if(mediaSize<=0L||mediaKey==null||mediaKey.isBlank())throw new IOException("Mod image requires UDP metadata; direct TCP media is disabled");
try(InputStream in=McvAddonClient.openMediaStream(mediaKey,source,mediaSize)){
image=ImageIO.read(in);
}
}else{
image=ImageIO.read(new File(source));
}
if(image==null)throw new IllegalStateException("image decoder returned no image");
image=limitTextureImage(image);
STATIC_IMAGE_CACHE.put(cacheKey,new SoftReference<>(image));
if(STATIC_IMAGE_CACHE.size()>32)STATIC_IMAGE_CACHE.entrySet().removeIf(e->e.getValue().get()==null);
return image;
}
}

    /**
     * Values of one layer entry, refreshed in ScreenState.update; order is its 1-based position in
     * the message and sets draw order and depth.
     */
    private static final class LayerState {
        int offCol, offBottom;
        int w, h, zoomStep, shiftPx, shiftY, order;
        boolean active;
        boolean playing;
        boolean paused;
        MediaSession media;
    }
    /**
     * Like loadStaticImageOnce but under a "gif-poster:" key. The first ImageIO reader for the
     * stream reads a poster limited to 1920 px and 1920x1080 pixels on mobile, or 4096 px and
     * 4096x2025 pixels on desktop; reader and streams are always released.
     */
    private static BufferedImage loadGifPosterOnce(String source, String mediaKey, long mediaSize) throws Exception {
        if (mediaKey != null && !mediaKey.isBlank()) McvAddonClient.touchMediaAccess(mediaKey);
        String identity = mediaKey != null && !mediaKey.isBlank() ? mediaKey : source == null ? "" : "url:" + source;
        String cacheKey = "gif-poster:" + identity;
        SoftReference<BufferedImage> ref = STATIC_IMAGE_CACHE.get(cacheKey);
        BufferedImage cached = ref == null ? null : ref.get();
        if (cached != null) return cached;
        Object lock = STATIC_IMAGE_LOCKS.computeIfAbsent(cacheKey, k -> new Object());
        synchronized (lock) {
            ref = STATIC_IMAGE_CACHE.get(cacheKey);
            cached = ref == null ? null : ref.get();
            if (cached != null) return cached;
            InputStream raw;
            if (source != null && (source.startsWith("http://") || source.startsWith("https://"))) {
                if (mediaSize <= 0 || mediaKey == null || mediaKey.isBlank()) throw new IOException("Mod GIF requires media metadata");
                raw = McvAddonClient.openMediaStream(mediaKey, source, mediaSize);
            } else {
                raw = new FileInputStream(source);
            }
            BufferedImage poster;
            try (InputStream input = raw; ImageInputStream imageIn = ImageIO.createImageInputStream(input)) {
                if (imageIn == null) throw new IOException("GIF image stream unavailable");
                Iterator<ImageReader> readers = ImageIO.getImageReaders(imageIn);
                if (!readers.hasNext()) throw new IOException("GIF reader unavailable");
                ImageReader reader = readers.next();
                try {
                    reader.setInput(imageIn, false, false);
                    poster = GifPosterLayout.read(reader, MOBILE_RUNTIME ? 1920 : 4096, MOBILE_RUNTIME ? 2073600L : 8294400L);
                } finally {
                    reader.dispose();
                }
            }
            STATIC_IMAGE_CACHE.put(cacheKey, new SoftReference<>(poster));
            if (STATIC_IMAGE_CACHE.size() > 32) STATIC_IMAGE_CACHE.entrySet().removeIf(e -> e.getValue().get() == null);
            return poster;
        }
    }

    /**
     * Scales to fit both a side limit and a pixel-count limit, then rounds down to even sizes of
     * at least 2. Desktop example: 8000x4000 is limited by pixel count (scale ≈0.509) to
     * 4072x2036.
     */
    private static int[] safeTextureSize(int sw, int sh) {
        sw = Math.max(2, sw);
        sh = Math.max(2, sh);
        double maxDim = MOBILE_RUNTIME ? 1920.0 : 4096.0;
        double maxPixels = MOBILE_RUNTIME ? 1920.0 * 1080.0 : 4096.0 * 2025.0;
        double scale = Math.min(1.0, Math.min(maxDim / Math.max(sw, sh), Math.sqrt(maxPixels / ((double) sw * sh))));
        if (scale >= 0.999999) return new int[]{sw, sh};
        int w = Math.max(2, (int) Math.floor(sw * scale));
        int h = Math.max(2, (int) Math.floor(sh * scale));
        if ((w & 1) != 0) w--;
        if ((h & 1) != 0) h--;
        return new int[]{Math.max(2, w), Math.max(2, h)};
    }

    /**
     * Returns the same image when it already fits; otherwise redraws it bilinearly into a new ARGB
     * image.
     */
    private static BufferedImage limitTextureImage(BufferedImage src) {
        if (src == null) return null;
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] target = safeTextureSize(sw, sh);
        if (target[0] == sw && target[1] == sh) return src;
        BufferedImage out = new BufferedImage(target[0], target[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, target[0], target[1], null);
        } finally {
            g.dispose();
        }
        return out;
    }

    /**
     * Decodes at most 512 pixels per screen block, capped at 1920x1080, keeping aspect ratio and
     * even sizes: a 3840x2160 source on a 2x1-block screen is capped to 1024x512 and decodes at
     * about 910x512. A source that already fits is left unscaled.
     */
    private static void configureVideoOutput(FFmpegFrameGrabber grabber, int physicalW, int physicalH, String shape, String screenId) {
        int sw = Math.max(2, grabber.getImageWidth());
        int sh = Math.max(2, grabber.getImageHeight());
        int maxW = Math.min(1920, Math.max(1, physicalW) * 512);
        int maxH = Math.min(1080, Math.max(1, physicalH) * 512);
        double scale = Math.min(1.0, Math.min((double) maxW / sw, (double) maxH / sh));
        int tw = Math.max(2, (int) Math.floor(sw * scale) & ~1);
        int th = Math.max(2, (int) Math.floor(sh * scale) & ~1);
        if (tw != sw || th != sh) {
            grabber.setImageWidth(tw);
            grabber.setImageHeight(th);
            grabber.setImageScalingFlags(SWS_BILINEAR);
        }
        diag(screenId, "video_output", "src=" + sw + "x" + sh + " decode=" + tw + "x" + th
                + " texture=" + tw + "x" + th + " policy=screen-capped screen=" + physicalW + "x" + physicalH);
    }
    /**
     * Every diagnostic goes through McvAddonClient with the screen id and stage name.
     */
    private static void diag(String id, String stage, String detail) {
        McvAddonClient.sendDiagnostic(id, stage, detail);
    }
    /**
     * True when a takeover-ready screen lists this vanilla map id.
     */
    public static boolean ownsVanillaMap(int mapId) {
        for (ScreenState screen : SCREENS.values()) {
            if (screen.takeoverReady() && screen.vanillaMapIds.contains(mapId)) return true;
        }
        return false;
    }
    /**
     * Screens count once takeover-ready, previews once drawable; containment is tested with each
     * one's fold geometry.
     */
    public static boolean ownsVanillaFrame(double fx, double fy, double fz, String direction) {
        for (ScreenState s : SCREENS.values()) if (s.takeoverReady() && FrameGeometry.containsFolded(s.x, s.y, s.z, s.width, s.height, s.facing, s.planeRight, s.foldColumn, s.foldDirection, fx, fy, fz, direction)) return true;
        for (PlacementPreviewState p : PREVIEWS.values()) if (p.visualReady() && FrameGeometry.containsFolded(p.x, p.y, p.z, p.width, p.height, p.facing, p.planeRight, p.foldColumn, p.foldDirection, fx, fy, fz, direction)) return true;
        return false;
    }

    private MediaEngine() {}

    /**
     * Screens and boxes present in the message are created or updated; entries missing from it are
     * closed and removed only once they have gone unseen for STALE_MS.
     */
    public static void acceptSync(JsonObject root) {
        VideoOnlyProtocol.root(root); long now = System.currentTimeMillis();
        Set<String> live = new HashSet<>();
        if (root.has("screens")) for (JsonElement el : root.getAsJsonArray("screens")) {
            JsonObject j = el.getAsJsonObject(); String id = str(j, "id", ""); if (id.isEmpty()) continue;
            live.add(id); ScreenState s = SCREENS.computeIfAbsent(id, ScreenState::new); s.update(j, now);
        }
        SCREENS.entrySet().removeIf(e -> { if (!live.contains(e.getKey()) && now - e.getValue().lastSeen >= STALE_MS) { e.getValue().close(); return true; } return false; });
        Set<String> boxes = new HashSet<>();
        if (root.has("boxes")) for (JsonElement el : root.getAsJsonArray("boxes")) {
            JsonObject j = el.getAsJsonObject(); String id = str(j, "boxId", ""); if (id.isEmpty()) continue;
            boxes.add(id); AudioOnly a = BOXES.computeIfAbsent(id, AudioOnly::new); a.update(j, now);
        }
        BOXES.entrySet().removeIf(e -> { if (!boxes.contains(e.getKey()) && now - e.getValue().lastSeen >= STALE_MS) { e.getValue().close(); return true; } return false; });
    }

    public static void acceptPlacementPreview(JsonObject object) {
    }

    /**
     * A blank id removes and closes every preview; otherwise only the named one.
     */
    public static void removePlacementPreview(JsonObject msg) {
        if (msg == null) {
            return;
        }
        String id = str(msg, "id", "");
        if (id.isBlank()) {
            PREVIEWS.values().forEach(PlacementPreviewState::close);
            PREVIEWS.clear();
            return;
        }
        PlacementPreviewState p = PREVIEWS.remove(id);
        if (p != null) {
            p.close();
        }
    }

    /**
     * Scope "screen" removes the whole screen, "root" only its root media and audio, "layer" one
     * named layer; unknown scopes and blank ids do nothing.
     */
    public static void removeMedia(JsonObject msg) {
        if (msg == null) {
            return;
        }
        String scope = str(msg, "scope", "");
        String screenId = str(msg, "screen", "");
        if (screenId.isBlank()) {
            return;
        }
        if ("screen".equals(scope)) {
            ScreenState s = SCREENS.remove(screenId);
            if (s != null) {
                s.close();
            }
            return;
        }
        ScreenState s = SCREENS.get(screenId);
        if (s == null) {
            return;
        }
        if ("root".equals(scope)) {
            s.removeRoot();
            return;
        }
        if ("layer".equals(scope)) {
            String layerId = str(msg, "layer", "");
            if (!layerId.isBlank()) {
                s.removeLayer(layerId);
            }
        }
    }
    /**
     * Closes every screen, preview and box and empties the maps.
     */
    public static void shutdown() { SCREENS.values().forEach(ScreenState::close); SCREENS.clear(); PREVIEWS.values().forEach(PlacementPreviewState::close); PREVIEWS.clear(); BOXES.values().forEach(AudioOnly::close); BOXES.clear(); }

    /**
     * Called once per rendered frame. It records the submit time, updates the GPU hint and the
     * listener snapshot, then draws all screens followed by all previews.
     */
    public static void submit(LevelRenderState level, SubmitNodeCollector out) {
        PlaybackResumeMonitor.render(SCREENS);
        if (level == null || out == null || level.cameraRenderState == null) return;
        long renderNow = System.currentTimeMillis();
        long renderPrev = lastRenderSubmitMs;
        lastRenderSubmitMs = renderNow;
        if (renderPrev > 0 && renderNow - renderPrev >= Long.MAX_VALUE) {
            long gap = renderNow - renderPrev;
            LOGGER.info("[MCV-Addon] render resumed after {}ms; resyncing media", gap);
            for (ScreenState s : SCREENS.values()) s.recoverAfterRenderStall(gap);
            for (PlacementPreviewState p : PREVIEWS.values()) p.recoverAfterRenderStall(gap);
        }
        captureGpuVendorOnRenderThread();
        Vec3 cam = level.cameraRenderState.pos;
        /* 用主相机写入监听者位置与左向量的不可变快照；取不到相机时退回渲染相机位置。 */
        try {
            final Camera c = Minecraft.getInstance().gameRenderer.mainCamera();
            final Vec3 p = c.position();
            final Vector3fc left = c.leftVector();
            // Without a main camera the render camera position is used with a zero left vector,
            // which centers every pan.
            LISTENER = new ListenerState(p.x, p.y, p.z, left.x(), left.z());
        } catch (Throwable ignored) { LISTENER = new ListenerState(cam.x, cam.y, cam.z, 0, 0); }
        for (ScreenState screen : SCREENS.values())
            screen.submit(cam, out);
        for (PlacementPreviewState preview : PREVIEWS.values())
            preview.submit(cam, out);
        long now = System.currentTimeMillis();
        // A debug count of screens and ready textures, at most every 5 s.
        if (now - lastRenderDiagMs >= 5000) {
            lastRenderDiagMs = now;
            int ready = 0;
            for (ScreenState s : SCREENS.values()) {
                if (s.root != null && s.root.textureId != null) ready++;
                for (LayerState l : s.layers.values()) if (l.media != null && l.media.textureId != null) ready++;
            }
            LOGGER.debug("[MCV-Addon] render submit screens={} readyTextures={}", SCREENS.size(), ready);
        }
    }

    /**
     * A preview of media being placed: position, canvas size, fold data and optional pixel-exact
     * geometry, plus the session that decodes its media.
     */
    private static final class PlacementPreviewState {
        final String id;
        volatile double x, y, z;
        volatile int width = 1, height = 1, zoomStep, shiftPx, shiftY;
        volatile int pixelX, pixelY, pixelWidth = 128, pixelHeight = 128;
        volatile int sourcePixelX, sourcePixelY;
        volatile int layerPixelWidth = 128, layerPixelHeight = 128;
        volatile boolean pixelGeometry;
        volatile String facing = "NORTH", planeRight = "WEST", kind = "image", url = "", mediaKey = "";
        volatile int foldColumn = -1, foldDirection;
        volatile long mediaSize, lastSeen;
        volatile MediaSession media;
        PlacementPreviewState(String id) { this.id = id; }

        /**
         * Media identity is the media key when given, else the URL; a change of kind or identity
         * closes the old session and starts a new one. Only GIF previews are told to play, always
         * from 0 and unpaused.
         */
        synchronized void update(JsonObject j, long now) {
            lastSeen = now;
            x = num(j, "x", x); y = num(j, "y", y); z = num(j, "z", z);
            width = Math.max(1, integer(j, "width", width));
            height = Math.max(1, integer(j, "height", height));
            facing = str(j, "facing", facing);
            planeRight = str(j, "planeRight", FrameGeometry.defaultRight(facing));
            foldColumn = integer(j, "foldColumn", -1);
            foldDirection = integer(j, "foldDirection", 0);
            kind = str(j, "kind", kind);
            url = str(j, "url", url);
            mediaKey = str(j, "mediaKey", mediaKey);
            mediaSize = (long) num(j, "size", mediaSize);
            zoomStep = integer(j, "zoomStep", zoomStep);
            shiftPx = integer(j, "shiftPx", shiftPx);
            shiftY = integer(j, "shiftY", shiftY);
            /* 六个像素几何字段齐全时按原始像素贴图，否则按画布图层处理。 */
            pixelGeometry = j.has("pixelX") && j.has("pixelY") && j.has("pixelWidth") && j.has("pixelHeight")
                    && j.has("layerPixelWidth") && j.has("layerPixelHeight");
            if (pixelGeometry) {
                pixelX = Math.max(0, integer(j, "pixelX", pixelX));
                pixelY = Math.max(0, integer(j, "pixelY", pixelY));
                pixelWidth = Math.max(1, integer(j, "pixelWidth", pixelWidth));
                pixelHeight = Math.max(1, integer(j, "pixelHeight", pixelHeight));
                sourcePixelX = Math.max(0, integer(j, "sourcePixelX", sourcePixelX));
                sourcePixelY = Math.max(0, integer(j, "sourcePixelY", sourcePixelY));
                layerPixelWidth = Math.max(1, integer(j, "layerPixelWidth", layerPixelWidth));
                layerPixelHeight = Math.max(1, integer(j, "layerPixelHeight", layerPixelHeight));
            }
            MediaSession m = media;
            boolean sameMedia = m != null && m.kind.equals(kind) && (!mediaKey.isBlank() ? m.mediaKey.equals(mediaKey) : m.source.equals(url));
            if (!sameMedia) {
                if (m != null) m.close();
                m = new MediaSession("placement-" + id, url, kind, "RECTANGLE", 0, 0, width, height,
                        width, height, null, "", mediaKey, mediaSize, false, false);
                this.media = m;
            }
            // The raw flag selects pixel-exact drawing; canvasLayer makes mediaBox use the canvas
            // layout with zoom and shifts.
            m.placementPreviewRaw = pixelGeometry;
            m.canvasLayer = !pixelGeometry;
            m.layoutZoomStep = zoomStep;
            m.layoutShiftPx = shiftPx;
            m.layoutShiftY = shiftY;
            m.sync("gif".equals(kind), false, 0.0, now);
        }
        boolean visualReady() { MediaSession m = media; return m != null && m.visualReady(); }
        /**
         * Canvas previews are drawn with layer order 256, which the depth clamp of 32 layers turns
         * into the front-most plane at 0.46675 - 32 * 0.00125 = 0.42675.
         */
        void submit(Vec3 cam, SubmitNodeCollector out) {
            MediaSession m = media; if (m == null) return;
            if (pixelGeometry) submitPlacementPreviewMedia(m, cam, out, x, y, z, facing, planeRight,
                    width, height, pixelX, pixelY, pixelWidth, pixelHeight,
                    sourcePixelX, sourcePixelY, layerPixelWidth, layerPixelHeight, foldColumn, foldDirection);
            else submitMedia(m, cam, out, x, y, z, facing, planeRight, width, height, 0.0, 0.0,
                    width, height, 256, foldColumn, foldDirection, 0.0);
        }
        void recoverAfterRenderStall(long gap) { MediaSession m = media; if (m != null) m.recoverAfterRenderStall(gap); }
        void close() { MediaSession m = media; media = null; if (m != null) m.close(); }
    }

    /**
     * One in-game screen: geometry, commanded playback, audio range, an optional root
     * MediaSession, ordered image or GIF layers, and the audio that follows the screen.
     */
    private static final class ScreenState {
        final String id; volatile long lastSeen; volatile double x,y,z;
        volatile int width=1,height=1; volatile double visualWidth=1, visualHeight=1;
        volatile String facing="NORTH", planeRight = "WEST", shape="RECTANGLE";
        volatile int foldColumn=-1, foldDirection=0; volatile double curveDegrees;
        volatile boolean playing,paused,streamCache,occluded; volatile double time,fps; volatile String kind="logo",source="server",mediaKey=""; volatile long mediaSize;
        volatile long serverTime;
        volatile boolean addonEnabled=true;
        final SpatialAudio spatial = new SpatialAudio();
        volatile MediaSession root; volatile AudioOnly screenAudio;
        final ConcurrentHashMap<String, LayerState> layers=new ConcurrentHashMap<>();
        volatile Set<Integer> vanillaMapIds=Set.of();
        volatile String visualKey=""; volatile boolean visualReadyAcked; volatile long lastVisualReadyAt;
        volatile long viewEpoch=Long.MIN_VALUE, mediaGeneration;
        ScreenState(String id){this.id=id;}

        /**
         * Order matters: clock correction and protocol checks first, then map ids and view epoch,
         * geometry and playback fields, and finally the root session, audio and layers built from
         * the updated values.
         */
        void update(JsonObject j, long now){
            AudioPacketClock.correct(this,j,now);
            VideoOnlyProtocol.screen(j);
            OnlineQualityMonitor.tick(this,j,now);
            HashSet<Integer> ids=new HashSet<>();
            if(j.has("mapIds")&&j.get("mapIds").isJsonArray()) for(var el:j.getAsJsonArray("mapIds")) try{ids.add(el.getAsInt());}catch(RuntimeException ignored){}
            vanillaMapIds=Set.copyOf(ids);
            long nextViewEpoch=(long)num(j,"viewEpoch",0);
            // A new view epoch (after the first update) closes all visuals and layers so they are
            // rebuilt from scratch below.
            if(viewEpoch!=Long.MIN_VALUE&&viewEpoch!=nextViewEpoch){
                if(root!=null){root.close();root=null;}
                layers.values().forEach(l->{if(l.media!=null)l.media.close();});
                layers.clear();
                visualReadyAcked=false; lastVisualReadyAt=0;
                diag(id,"view_epoch_reset","from="+viewEpoch+" to="+nextViewEpoch+" target="+String.format(Locale.ROOT,"%.3f",num(j,"time",0)));
            }
            viewEpoch=nextViewEpoch;
            mediaGeneration=(long)num(j,"mediaGeneration",0);

            // visualWidth and visualHeight are clamped to between 1/128 block and the screen size;
            // fold and curve fields reset when missing.
            lastSeen=now; x=num(j,"x",x); y=num(j,"y",y); z=num(j,"z",z); width=Math.max(1,integer(j,"width",width)); height=Math.max(1,integer(j,"height",height)); visualWidth=Math.max(0.0078125,Math.min(width,num(j,"visualWidth",width))); visualHeight=Math.max(0.0078125,Math.min(height,num(j,"visualHeight",height))); facing=str(j,"facing",facing); planeRight=str(j,"planeRight",FrameGeometry.defaultRight(facing)); foldColumn=integer(j,"imageFoldColumn",-1); foldDirection=integer(j,"imageFoldDirection",0); curveDegrees=num(j,"curveDegrees",0); shape="RECTANGLE";
            // The server's visualReady flag overrides the local acknowledgement on every update; a
            // new visual key or addon toggle clears it first.
            playing=bool(j,"playing",playing); paused=bool(j,"paused",paused); time=num(j,"time",time); fps=num(j,"fps",fps); serverTime=(long)num(j,"serverTimeMs",now); kind=str(j,"kind",kind); source=str(j,"source",source); var previousAddonEnabled=addonEnabled; addonEnabled=bool(j,"addonEnabled",true); occluded=bool(j,"occluded",false); if(previousAddonEnabled!=addonEnabled){visualReadyAcked=false;lastVisualReadyAt=0;} mediaKey=str(j,"mediaKey",""); mediaSize=(long)num(j,"size",0); streamCache=bool(j,"streamCache",false); var nextVisualKey=str(j,"visualKey",""); if(!Objects.equals(visualKey,nextVisualKey)){ visualKey=nextVisualKey; visualReadyAcked=false; lastVisualReadyAt=0; } visualReadyAcked=bool(j,"visualReady",false);
            spatial.update(num(j,"cx",x),num(j,"cy",y),num(j,"cz",z),num(j,"audioRange",32),1.0);

            var videoNetwork=UrlPlaybackOptions.from(j,false);
            var audioNetwork=UrlPlaybackOptions.from(j,true);
            // Online sources that may not be cached lose their size, which keeps them off the
            // cached and indexed paths.
            if(videoNetwork.online()&&!videoNetwork.cacheable()){ mediaSize=0; streamCache=false; }

            // With the addon disabled only audio is kept, taken from audioUrl or url; for the same
            // source a missing key or size is carried over from the previous audio.
            if(!addonEnabled){
                if(root!=null){root.close();root=null;}
                layers.values().forEach(l->{if(l.media!=null)l.media.close();});
                layers.clear();
                var audioSource=str(j,"audioUrl",str(j,"url",""));
                if(!audioSource.isBlank()){
                    if(screenAudio==null)screenAudio=new AudioOnly("screen-audio-"+id,spatial);
                    boolean sameAudioSource=audioSource.equals(screenAudio.source);
                    String audioKey=mediaKey;
                    long audioSize=mediaSize;
                    if(sameAudioSource){
                        if((audioKey==null||audioKey.isBlank())&&screenAudio.mediaKey!=null&&!screenAudio.mediaKey.isBlank())audioKey=screenAudio.mediaKey;
                        if(audioSize<=0&&screenAudio.mediaSize>0)audioSize=screenAudio.mediaSize;
                    }
                    screenAudio.mediaKey=audioKey==null?"":audioKey; screenAudio.mediaSize=Math.max(0,audioSize);
                    screenAudio.network=audioNetwork; screenAudio.sharedClock=null;
                    // snapshot the playback state before the live options are applied
                    AudioOnly audio=screenAudio; boolean playingNow=playing, pausedNow=paused; double timeNow=time;
                    try{LivePlayback.audioOptions(this,screenAudio,j);}catch(Exception e){diag(id,"live_options_failed",e.toString());}
                    BackgroundAudio.update(audio,audioSource,playingNow,pausedNow,timeNow,now,this);
                } else if(screenAudio!=null){screenAudio.close();screenAudio=null;}
                return;
            }

            var url=str(j,"url","");
            var hasLayers=j.has("layers")&&!j.getAsJsonArray("layers").isEmpty();
            // The root is dropped for a blank URL, or when layers exist and the kind is not video.
            if((hasLayers&&!"video".equals(kind))||url.isBlank()){if(root!=null){root.close();root=null;}}
            else{
                // The root is rebuilt when URL, key or network options change, or three seconds
                // after a failure.
                if(root==null||!root.source.equals(url)||!root.mediaKey.equals(mediaKey)||!root.network.equals(videoNetwork)||root.retryDue(now)){if(root!=null)root.close();root=new MediaSession("screen-"+id,url,kind,shape,0,0,width,height,width,height,spatial,id,mediaKey,mediaSize,streamCache,true);}
                root.network=videoNetwork;
                root.requiredBufferSeconds=num(j,"prebufferSeconds",0.35);
                // snapshot the playback state before the live options are applied
                MediaSession session=root; boolean playingNow=playing, pausedNow=paused; double timeNow=time; long serverTimeNow=serverTime;
                try{LivePlayback.videoOptions(root,j);}catch(Exception e){diag(id,"live_options_failed",e.toString());}
                session.sync(playingNow,pausedNow,timeNow,serverTimeNow);
                root.retryReady(now,bool(j,"videoReady",false));
            }

            var audioSource=str(j,"audioUrl",str(j,"url",""));
            // Screen audio follows the root video's presentation clock and is held paused until
            // the root is drawable, buffered and not rebuffering.
            if("video".equals(kind)&&!audioSource.isBlank()){
                if(screenAudio==null)screenAudio=new AudioOnly("screen-audio-"+id,spatial);
                screenAudio.mediaKey=mediaKey;
                screenAudio.mediaSize=mediaSize;
                screenAudio.network=audioNetwork;
                screenAudio.sharedClock=()->{MediaSession media=root;return media==null?Double.NaN:media.videoPresentationTime();};
                screenAudio.prebufferSeconds=num(j,"prebufferSeconds",0.35);
                var avReady=root!=null&&root.visualReady()&&root.bufferComplete;
                var localBuffering=root!=null&&root.localBuffering();
                // snapshot the playback state before the live options are applied
                AudioOnly audio=screenAudio; boolean playNow=playing&&avReady&&!localBuffering, pauseNow=paused||!avReady||localBuffering; double timeNow=time;
                try{LivePlayback.audioOptions(this,screenAudio,j);}catch(Exception e){diag(id,"live_options_failed",e.toString());}
                BackgroundAudio.update(audio,audioSource,playNow,pauseNow,timeNow,now,this);
            }else if(screenAudio!=null){screenAudio.close();screenAudio=null;}

            HashSet<String> live=new HashSet<>(); int layerOrder=0;
            // Layers get order 1, 2, 3 in message order; only an active GIF layer plays, and image
            // layers still start their one-shot decode on the first sync.
            if(hasLayers) for(var e:j.getAsJsonArray("layers")){var q=e.getAsJsonObject(); String lid=str(q,"id",""); if(lid.isEmpty())continue; live.add(lid); var l=layers.computeIfAbsent(lid,k->new LayerState()); l.order=++layerOrder; l.offCol=integer(q,"offsetCol",0); l.offBottom=integer(q,"offsetBottom",0); l.w=Math.max(1,integer(q,"width",1)); l.h=Math.max(1,integer(q,"height",1)); l.zoomStep=integer(q,"zoomStep",0); l.shiftPx=integer(q,"shiftPx",0); l.shiftY=integer(q,"shiftY",0); l.active=bool(q,"active",false); l.playing=bool(q,"playing",false); l.paused=bool(q,"paused",false);
                String layerUrl=str(q,"url",""); String layerKind=bool(q,"gif",false)?"gif":"image"; String layerKey=str(q,"mediaKey",""); long layerSize=(long)num(q,"size",0); boolean layerStream=bool(q,"streamCache",false); var layerNetwork=UrlPlaybackOptions.from(q,false);
                if(l.media==null||!l.media.source.equals(layerUrl)||!l.media.mediaKey.equals(layerKey)||!l.media.network.equals(layerNetwork)){if(l.media!=null)l.media.close(); l.media=new MediaSession("layer-"+lid,layerUrl,layerKind,shape,l.offCol,l.offBottom,l.w,l.h,width,height,null,"",layerKey,layerSize,layerStream,false);} l.media.network=layerNetwork; l.media.canvasLayer=true;
                l.media.layoutZoomStep=l.zoomStep;
                l.media.layoutShiftPx=l.shiftPx;
                l.media.layoutShiftY=l.shiftY;
                l.media.sync("gif".equals(layerKind)&&l.active&&l.playing,"gif".equals(layerKind)&&l.active&&l.paused,time,serverTime);
            }
            // Layers absent from this message are closed and removed at once, without the stale
            // grace period.
            layers.entrySet().removeIf(e->{if(live.contains(e.getKey()))return false; if(e.getValue().media!=null)e.getValue().media.close(); return true;});
            maybeVisualReady(now);
        }

        /**
         * A root with a source decides readiness alone; otherwise any drawable layer with a source
         * is enough.
         */
        boolean visualReady(){if(!addonEnabled) return false; MediaSession r=root; if(r!=null&&!r.source.isBlank()) return r.visualReady(); for(var l:layers.values()){MediaSession m=l.media; if(m!=null&&!m.source.isBlank()&&m.visualReady()) return true;} return false;}
        private static boolean selectedOriginalGif(MediaSession m){return m!=null&&"gif".equals(m.kind)&&!m.closed.get()&&m.failedAt==0&&!m.source.isBlank()&&!m.mediaKey.isBlank();}
        boolean takeoverReady(){MediaSession r=root;if(VideoMapOwnership.suppress(addonEnabled,"video".equals(kind),r!=null&&!r.closed.get()&&!r.mediaKey.isBlank(),visualReady()))return true;if(!addonEnabled)return false;if(selectedOriginalGif(r))return true;for(LayerState layer:layers.values())if(selectedOriginalGif(layer.media))return true;return false;}
        /**
         * Announces at most every 500 ms until acknowledged, and only for a non-blank key while
         * drawable; the diagnostic shows at most 12 characters of the key.
         */
        void maybeVisualReady(long now){ if(!addonEnabled||visualReadyAcked||visualKey.isBlank()||!visualReady()||now-lastVisualReadyAt<500)return; lastVisualReadyAt=now; diag(id,"visual_ready","key="+(visualKey.length()>12?visualKey.substring(0,12):visualKey)); try{VISUAL_READY_LISTENER.accept(id,visualKey);}catch(Throwable ignored){}}
        void ackVisualReady(String key){ if(!visualKey.isBlank()&&visualKey.equals(key)) visualReadyAcked=true; }
        /**
         * Occluded screens draw nothing. The root is centered inside the visual area, e.g. width 3
         * with visualWidth 2 gives an offset of 0.5; layers follow in ascending order.
         */
        void submit(Vec3 cam,SubmitNodeCollector out){ maybeVisualReady(System.currentTimeMillis()); if(occluded)return; MediaSession r=root; if(r!=null){double vw=Math.max(0.0078125,Math.min(width,visualWidth)), vh=Math.max(0.0078125,Math.min(height,visualHeight)); submitMedia(r,cam,out,x,y,z,facing,planeRight,width,height,(width-vw)*.5,(height-vh)*.5,vw,vh,0,foldColumn,foldDirection,curveDegrees);} for(LayerState l:layers.values().stream().sorted(Comparator.comparingInt(v->v.order)).toList()) if(l.media!=null)submitMedia(l.media,cam,out,x,y,z,facing,planeRight,width,height,l.offCol,l.offBottom,l.w,l.h,l.order,foldColumn,foldDirection,curveDegrees); }
        void removeRoot(){MediaSession r=root;root=null;if(r!=null)r.close();AudioOnly a=screenAudio;screenAudio=null;if(a!=null)a.close();}
        void removeLayer(String layerId){LayerState l=layers.remove(layerId);if(l!=null&&l.media!=null)l.media.close();}
        void recoverAfterRenderStall(long gap){
            MediaSession r=root; if(r!=null) r.recoverAfterRenderStall(gap);
            for(LayerState l:layers.values()){ MediaSession m=l.media; if(m!=null) m.recoverAfterRenderStall(gap); }
        }
        void close(){removeRoot();layers.values().forEach(l->{if(l.media!=null)l.media.close();});layers.clear();}
    }
    /**
     * Placement inside the screen in blocks (right and up from the origin), size in blocks, and
     * the texture UV range to draw.
     */
    private static record MediaBox(double offRight, double offUp, double width, double height, float u0, float v0, float u1, float v1) {
    }

    /**
     * Pixel-exact preview at 128 pixels per block. The upward offset flips pixel rows, e.g. a
     * 2-block canvas with pixelY 0 and pixelH 128 starts 1.0 block up; UVs select the source
     * rectangle within the layer.
     */
    private static void submitPlacementPreviewMedia(MediaSession session, Vec3 cam, SubmitNodeCollector out, double ox, double oy, double oz, String facing, String planeRight, int canvasWBlocks, int canvasHBlocks, int pixelX, int pixelY, int pixelW, int pixelH, int sourceX, int sourceY, int layerW, int layerH, int foldColumn, int foldDirection) {
        Identifier tex = session.textureId;
        if (tex == null || pixelW <= 0 || pixelH <= 0) {
            return;
        }
        double planeBack = 0.46475;
        int x0 = pixelX;
        int x1 = pixelX + pixelW;
        // Pixel column where the canvas folds onto the adjacent wall (128 pixels per block)
        int boundary = foldDirection == 1 && foldColumn > 0 && foldColumn < canvasWBlocks ? foldColumn * 128 : Integer.MAX_VALUE;
        int flatEnd = Math.min(x1, boundary);
        if (flatEnd > x0) {
            int segW = flatEnd - x0;
            submitQuad(tex, cam, out, ox, oy, oz, facing, planeRight, x0 / 128.0, (canvasHBlocks * 128.0 - pixelY - pixelH) / 128.0, segW / 128.0, pixelH / 128.0, planeBack, (float)sourceX / Math.max(1, layerW), (float)sourceY / Math.max(1, layerH), (float)(sourceX + segW) / Math.max(1, layerW), (float)(sourceY + pixelH) / Math.max(1, layerH));
        }
        if (boundary != Integer.MAX_VALUE && x1 > boundary) {
            int segStart = Math.max(x0, boundary);
            int segW = x1 - segStart;
            String ff = FrameGeometry.opposite(planeRight);
            String fr = FrameGeometry.defaultRight(ff);
            int[] rv = FrameGeometry.vec(planeRight);
            int[] frv = FrameGeometry.vec(fr);
            // The folded wall's origin steps foldColumn - 1 blocks along the screen's right, then
            // one block along the folded plane's right.
            double ox2 = Math.floor(ox) + (double)rv[0] * (foldColumn - 1) + frv[0];
            double oy2 = Math.floor(oy) + (double)rv[1] * (foldColumn - 1) + frv[1];
            double oz2 = Math.floor(oz) + (double)rv[2] * (foldColumn - 1) + frv[2];
            int srcStart = sourceX + (segStart - x0);
            submitQuad(tex, cam, out, ox2, oy2, oz2, ff, fr, (segStart - boundary) / 128.0, (canvasHBlocks * 128.0 - pixelY - pixelH) / 128.0, segW / 128.0, pixelH / 128.0, planeBack, (float)srcStart / Math.max(1, layerW), (float)sourceY / Math.max(1, layerH), (float)(srcStart + segW) / Math.max(1, layerW), (float)(sourceY + pixelH) / Math.max(1, layerH));
        }
    }

    /**
     * Canvas layers fit the source into 384x384 pixels of a 128-px-per-block canvas, scale 10% per
     * zoom step, center horizontally plus shiftPx and rest on the bottom minus shiftY, cropping to
     * the canvas with matching UVs. Example: 800x400 on a 3x3 canvas draws at 384x192, flush with
     * the bottom.
     */
    private static MediaBox mediaBox(MediaSession session, double offCol, double offBottom, double w, double h) {
        int sw = Math.max(1, session.sourcePixelW);
        int sh = Math.max(1, session.sourcePixelH);
        if (session.canvasLayer && ("image".equals(session.kind) || "gif".equals(session.kind))) {
            int canvasW = Math.max(1, (int)Math.round(w * 128.0));
            int canvasH = Math.max(1, (int)Math.round(h * 128.0));
            double base = Math.min(384.0 / sw, 384.0 / sh);
            double scale = Math.max(0.01, 1.0 + session.layoutZoomStep * 0.1);
            int drawW = Math.max(1, (int)Math.round(sw * base * scale));
            int drawH = Math.max(1, (int)Math.round(sh * base * scale));
            int maxX = canvasW - drawW;
            int maxY = canvasH - drawH;
            int imgX = Math.max(0, Math.min(maxX, maxX / 2 + session.layoutShiftPx));
            int imgY = Math.max(0, Math.min(maxY, maxY - session.layoutShiftY));
            int left = Math.max(0, imgX);
            int top = Math.max(0, imgY);
            int right = Math.min(canvasW, imgX + drawW);
            int bottom = Math.min(canvasH, imgY + drawH);
            if (right <= left || bottom <= top) {
                return new MediaBox(offCol, offBottom, 0.0, 0.0, 0.0f, 0.0f, 0.0f, 0.0f);
            }
            double worldX = offCol + left / 128.0;
            double worldY = offBottom + (canvasH - bottom) / 128.0;
            float u0 = (float)((double)(left - imgX) / drawW);
            float u1 = (float)((double)(right - imgX) / drawW);
            float v0 = (float)((double)(top - imgY) / drawH);
            float v1 = (float)((double)(bottom - imgY) / drawH);
            return new MediaBox(worldX, worldY, (right - left) / 128.0, (bottom - top) / 128.0, u0, v0, u1, v1);
        }
        // Fit the source into the target area, keeping its aspect ratio and centring it
        double ww = Math.max(1.0E-6, w);
        double hh = Math.max(1.0E-6, h);
        double sourceAspect = (double)sw / sh;
        double targetAspect = ww / hh;
        double drawW = ww;
        double drawH = hh;
        if (sourceAspect > targetAspect) {
            drawH = ww / sourceAspect;
        } else {
            drawW = hh * sourceAspect;
        }
        return new MediaBox(offCol + (ww - drawW) * 0.5, offBottom + (hh - drawH) * 0.5, drawW, drawH, 0.0f, 0.0f, 1.0f, 1.0f);
    }

    /**
     * Draws only drawable sessions with a valid plane basis; each call touches media access and
     * counts geometry. Layer depth steps 0.00125 forward per layer (layer 3 gives 0.463), capped
     * at 32. A fold splits the box and its U range at the fold column; curved screens wider than
     * one block take the curved path.
     */
    private static void submitMedia(MediaSession session, Vec3 cam, SubmitNodeCollector out, double ox, double oy, double oz, String facing, String planeRight, int screenW, int screenH, double offCol, double offBottom, double w, double h, int layerOrder, int foldColumn, int foldDirection, double curveDegrees) {
        if (!session.visualReady()) {
            return;
        }
        if (!session.mediaKey.isBlank()) {
            McvAddonClient.touchMediaAccess(session.mediaKey);
        }
        Identifier tex = session.textureId;
        if (tex == null) {
            return;
        }
        MediaBox box = mediaBox(session, offCol, offBottom, w, h);
        if (box.width <= 0.0 || box.height <= 0.0) {
            return;
        }
        if (basis(facing, planeRight) == null) {
            return;
        }
        session.noteGeometry();
        // Higher layers sit slightly further in front of the frame
        double planeBack = 0.46675 - Math.min(32, Math.max(0, layerOrder)) * 0.00125;
        if (foldDirection == 1 && foldColumn > 0 && foldColumn < screenW) {
            double start = box.offRight;
            double end = box.offRight + box.width;
            double boundary = foldColumn;
            double flatEnd = Math.min(end, boundary);
            if (flatEnd > start) {
                double fraction = (flatEnd - start) / box.width;
                float splitU = (float)(box.u0 + (box.u1 - box.u0) * fraction);
                submitQuad(tex, cam, out, ox, oy, oz, facing, planeRight, start, box.offUp, flatEnd - start, box.height, planeBack, box.u0, box.v0, splitU, box.v1);
            }
            if (end > boundary) {
                double segStart = Math.max(start, boundary);
                double segW = end - segStart;
                String ff = FrameGeometry.opposite(planeRight);
                String fr = FrameGeometry.defaultRight(ff);
                int[] rv = FrameGeometry.vec(planeRight);
                int[] frv = FrameGeometry.vec(fr);
                double ox2 = Math.floor(ox) + (double)rv[0] * (foldColumn - 1) + frv[0];
                double oy2 = Math.floor(oy) + (double)rv[1] * (foldColumn - 1) + frv[1];
                double oz2 = Math.floor(oz) + (double)rv[2] * (foldColumn - 1) + frv[2];
                float segU0 = (float)(box.u0 + (box.u1 - box.u0) * ((segStart - start) / box.width));
                submitQuad(tex, cam, out, ox2, oy2, oz2, ff, fr, segStart - boundary, box.offUp, segW, box.height, planeBack, segU0, box.v0, box.u1, box.v1);
            }
            return;
        }
        if (Math.abs(curveDegrees) >= 0.5 && screenW > 1) {
            submitCurvedMedia(tex, cam, out, ox, oy, oz, facing, planeRight, screenW, box.offRight, box.offUp, box.width, box.height, planeBack, curveDegrees, box.u0, box.v0, box.u1, box.v1);
            return;
        }
        submitQuad(tex, cam, out, ox, oy, oz, facing, planeRight, box.offRight, box.offUp, box.width, box.height, planeBack, box.u0, box.v0, box.u1, box.v1);
    }

    /**
     * Bends the screen around a vertical axis with radius screenW / theta, so the arc length
     * equals the width: 4 blocks at 90 degrees gives about 2.546. Each column sits at angle (g -
     * screenW/2) / radius, e.g. -pi/4 at the left edge, moved r*sin a along right and r*(1 - cos
     * a) along the normal, with the normal turned by the segment's mid-angle.
     */
    private static void submitCurvedMedia(final Identifier tex, final Vec3 cam, final SubmitNodeCollector out, double ox, double oy, double oz, String facing, String planeRight, int screenW, double offCol, double offBottom, double w, double h, double planeBack, double curveDegrees, float u0, float v0, float u1, float v1) {
        double[] b = basis(facing, planeRight);
        if (b == null) {
            return;
        }
        double rx = b[0];
        double ry = b[1];
        double rz = b[2];
        double ux = b[3];
        double uy = b[4];
        double uz = b[5];
        double nx = b[6];
        double ny = b[7];
        double nz = b[8];
        double theta = Math.toRadians(Math.max(-120.0, Math.min(120.0, curveDegrees)));
        if (Math.abs(theta) < 1.0E-6) {
            return;
        }
        double radius = screenW / theta;
        double cx = Math.floor(ox) + 0.5 + rx * (screenW / 2.0 - 0.5) - nx * planeBack + ux * (offBottom - 0.5) - cam.x;
        double cy = Math.floor(oy) + 0.5 + ry * (screenW / 2.0 - 0.5) - ny * planeBack + uy * (offBottom - 0.5) - cam.y;
        double cz = Math.floor(oz) + 0.5 + rz * (screenW / 2.0 - 0.5) - nz * planeBack + uz * (offBottom - 0.5) - cam.z;
        // Four segments per block of width, from 1 to 64.
        int segs = Math.max(1, Math.min(64, (int)Math.ceil(w * 4.0)));
        PoseStack ps = new PoseStack();
        out.submitCustomGeometry(ps, RenderTypes.text(tex), (pose, vc) -> {
            for (int i = 0; i < segs; ++i) {
                double g0 = offCol + w * i / segs;
                double a0 = (g0 - screenW / 2.0) / radius;
                double g1 = offCol + w * (i + 1) / segs;
                double a1 = (g1 - screenW / 2.0) / radius;
                double am = (a0 + a1) * 0.5;
                double rr0 = radius * Math.sin(a0);
                double nn0 = radius * (1.0 - Math.cos(a0));
                double rr1 = radius * Math.sin(a1);
                double nn1 = radius * (1.0 - Math.cos(a1));
                float blx = (float)(cx + rx * rr0 + nx * nn0);
                float bly = (float)cy;
                float blz = (float)(cz + rz * rr0 + nz * nn0);
                float brx = (float)(cx + rx * rr1 + nx * nn1);
                float bry = (float)cy;
                float brz = (float)(cz + rz * rr1 + nz * nn1);
                float tlx = (float)(blx + ux * h);
                float tly = (float)(bly + uy * h);
                float tlz = (float)(blz + uz * h);
                float trx = (float)(brx + ux * h);
                float trY = (float)(bry + uy * h);
                float trz = (float)(brz + uz * h);
                float fnx = (float)(nx * Math.cos(am) - rx * Math.sin(am));
                float fny = (float)(ny * Math.cos(am) - ry * Math.sin(am));
                float fnz = (float)(nz * Math.cos(am) - rz * Math.sin(am));
                float tu0 = (float)(u0 + (double)((u1 - u0) * i) / segs);
                float tu1 = (float)(u0 + (double)((u1 - u0) * (i + 1)) / segs);
                vertex(vc, pose, blx, bly, blz, tu0, v1, fnx, fny, fnz);
                vertex(vc, pose, brx, bry, brz, tu1, v1, fnx, fny, fnz);
                vertex(vc, pose, trx, trY, trz, tu1, v0, fnx, fny, fnz);
                vertex(vc, pose, tlx, tly, tlz, tu0, v0, fnx, fny, fnz);
            }
        });
    }

    /**
     * Camera-relative quad: starts at the origin block's center, moves by offRight and offUp minus
     * half a block, and goes planeBack against the facing normal; bottom vertices take v1 and top
     * vertices v0.
     */
    private static void submitQuad(final Identifier tex, final Vec3 cam, final SubmitNodeCollector out, double ox, double oy, double oz, String facing, String planeRight, double offRight, double offUp, double quadW, double quadH, double planeBack, float u0, float v0, float u1, float v1) {
        double[] b = basis(facing, planeRight);
        if (b == null) {
            return;
        }
        double rx = b[0];
        double ry = b[1];
        double rz = b[2];
        double ux = b[3];
        double uy = b[4];
        double uz = b[5];
        double nx = b[6];
        double ny = b[7];
        double nz = b[8];
        double bx = Math.floor(ox) + 0.5 + rx * (offRight - 0.5) + ux * (offUp - 0.5) - nx * planeBack - cam.x;
        double by = Math.floor(oy) + 0.5 + ry * (offRight - 0.5) + uy * (offUp - 0.5) - ny * planeBack - cam.y;
        double bz = Math.floor(oz) + 0.5 + rz * (offRight - 0.5) + uz * (offUp - 0.5) - nz * planeBack - cam.z;
        float blx = (float)bx;
        float bly = (float)by;
        float blz = (float)bz;
        float brx = (float)(bx + rx * quadW);
        float bry = (float)(by + ry * quadW);
        float brz = (float)(bz + rz * quadW);
        float tlx = (float)(bx + ux * quadH);
        float tly = (float)(by + uy * quadH);
        float tlz = (float)(bz + uz * quadH);
        float trx = (float)(brx + ux * quadH);
        float trY = (float)(bry + uy * quadH);
        float trz = (float)(brz + uz * quadH);
        float fnx = (float)nx;
        float fny = (float)ny;
        float fnz = (float)nz;
        PoseStack ps = new PoseStack();
        out.submitCustomGeometry(ps, RenderTypes.text(tex), (pose, vc) -> {
            vertex(vc, pose, blx, bly, blz, u0, v1, fnx, fny, fnz);
            vertex(vc, pose, brx, bry, brz, u1, v1, fnx, fny, fnz);
            vertex(vc, pose, trx, trY, trz, u1, v0, fnx, fny, fnz);
            vertex(vc, pose, tlx, tly, tlz, u0, v0, fnx, fny, fnz);
        });
    }

    // Returns right, up and normal vectors of the plane, or null when they are undefined
    private static double[] basis(String facing, String planeRight) {
        int[] n = FrameGeometry.vec(facing);
        int[] right = FrameGeometry.vec(planeRight == null ? FrameGeometry.defaultRight(facing) : planeRight);
        if (n == null || right == null) {
            return null;
        }
        // Up is normal x right; zero means the two directions are parallel and no plane exists.
        int ux = n[1] * right[2] - n[2] * right[1];
        int uy = n[2] * right[0] - n[0] * right[2];
        int uz = n[0] * right[1] - n[1] * right[0];
        if (ux == 0 && uy == 0 && uz == 0) {
            return null;
        }
        return new double[]{right[0], right[1], right[2], ux, uy, uz, n[0], n[1], n[2]};
    }

    /**
     * Every vertex is opaque white with one fixed light value, so the texture shows in its own
     * colors.
     */
    private static void vertex(VertexConsumer v, PoseStack.Pose p, float x, float y, float z, float u, float vCoord, float nx, float ny, float nz) {
        v.addVertex(p, x, y, z).setColor(255, 255, 255, 255).setUv(u, vCoord).setLight(0xF000F0);
    }

    /**
     * Audio decoded for a box or a screen. controlRevision changes whenever the commanded clock or
     * source jumps, and the worker seeks when it notices. Each worker gets its own stop flag, so a
     * finished old worker cannot reset a newer one's state.
     */
    private static final class AudioOnly implements AutoCloseable {
        final String id;
        final SpatialAudio spatial;
        volatile long lastSeen;
        volatile String source = "";
        volatile String mediaKey = "";
        volatile long mediaSize;
        volatile boolean playing;
        volatile boolean paused;
        volatile double time;
        volatile long syncAt;
        volatile long controlRevision;
        volatile AtomicBoolean stop = new AtomicBoolean();
        volatile boolean workerRunning;
        volatile long retryAt;
        volatile UrlPlaybackOptions network = UrlPlaybackOptions.NONE;
        volatile DoubleSupplier sharedClock;
        volatile double prebufferSeconds = 0.35;
        private volatile MinecraftPcmSink liveSink;
        private volatile long lastGrabMs;
        private UrlPlaybackOptions activeNetwork = UrlPlaybackOptions.NONE;
        private String activeMediaKey = "";
        private volatile double durationSeconds;
        volatile boolean mcvLive;
        volatile long mcvLiveOriginUs;
        volatile boolean mcvLiveIntegrated;

        AudioOnly(String id) {
            this(id, new SpatialAudio());
            AudioDeviceRecovery.register(this);
        }

        /**
         * A null spatial gets a private instance; screens pass their shared one so video and audio
         * use one position.
         */
        AudioOnly(String id, SpatialAudio spatial) {
            this.id = id;
            this.spatial = spatial == null ? new SpatialAudio() : spatial;
            AudioDeviceRecovery.register(this);
        }

        /**
         * Box messages set position, range and volume, then the source; a blank url falls back to
         * fallbackUrl.
         */
        synchronized void update(JsonObject j, long now) {
            spatial.update(num(j, "x", spatial.x), num(j, "y", spatial.y), num(j, "z", spatial.z), num(j, "maxDistance",
                    32.0), num(j, "volume", 1.0));
            mediaKey = str(j, "mediaKey", "");
            mediaSize = (long) num(j, "size", 0.0);
            String url = str(j, "url", "");
            if (url.isBlank()) url = str(j, "fallbackUrl", "");
            network = UrlPlaybackOptions.from(j, true);
            updateSource(url, bool(j, "playing", false), bool(j, "paused", false), num(j, "currentTime", 0.0), now);
        }

        /**
         * Revision bumps on play or pause changes, jumps over 0.45 s from the prediction, or
         * paused changes over 0.04 s. Times 0.25 s past a known end restart at 0. A new source,
         * key or network stops the worker; a new one starts once none runs and the 3 s retry delay
         * has passed.
         */
        synchronized void updateSource(String url, boolean play, boolean pause, double at, long now) {
            if (LivePlayback.suppressAudio(this)) {
                close();
                return;
            }
            double predicted = controlTarget();
            if (play != playing || pause != paused || Math.abs(at - predicted) > 0.45 || ((!play || pause)
                    && Math.abs(at - time) > 0.04)) controlRevision++;
            if (durationSeconds > 0 && at > durationSeconds + 0.25) {
                diag(id, "audio_seek_reset", "requested=" + String.format(Locale.ROOT, "%.3f", at) + " duration=" + String.format(Locale.ROOT, "%.3f", durationSeconds));
                at = 0;
            }
            lastSeen = now;
            time = Math.max(0, at);
            syncAt = now;
            paused = pause;
            playing = play;
            if (!Objects.equals(url, source) || !Objects.equals(activeMediaKey, mediaKey) || !activeNetwork.equals(
                    network)) {
                stop.set(true);
                source = url;
                activeMediaKey = mediaKey;
                activeNetwork = network;
                durationSeconds = 0;
                workerRunning = false;
                retryAt = 0;
                controlRevision++;
            }
            MinecraftPcmSink active = liveSink;
            // Pausing takes effect on the live sink at once rather than waiting for the worker
            // loop.
            if (active != null && (!play || pause)) active.pause(true);
            if (url.isBlank() || workerRunning || now < retryAt) return;
            AtomicBoolean cancelled = new AtomicBoolean();
            stop = cancelled;
            workerRunning = true;
            String key = mediaKey;
            long size = mediaSize;
            UrlPlaybackOptions options = network;
            IO.submit(() -> runAudio(url, key, size, cancelled, options));
        }

        /**
         * The clock from control messages alone, used to decide whether an update is a jump.
         */
        double controlTarget() {
            return time + (playing && !paused ? Math.max(0, System.currentTimeMillis() - syncAt) / 1000.0 : 0.0);
        }

        /**
         * A finite shared clock (the video's) takes precedence, floored at 0; otherwise the local
         * extrapolated clock is used.
         */
        double target() {
            DoubleSupplier shared = sharedClock;
            if (shared != null) {
                double value = shared.getAsDouble();
                if (Double.isFinite(value)) return Math.max(0, value);
            }
            return time + (playing && !paused ? Math.max(0, System.currentTimeMillis() - syncAt) / 1000.0 : 0.0);
        }

        /**
         * Worker for one source. It opens the stream with stereo requested, creates the sink, and
         * publishes it as liveSink only if still current. The loop seeks on revision changes,
         * keeps the output fed between water marks, and writes mixed PCM stamped with source
         * timestamps.
         */
        void runAudio(String url, String key, long size, AtomicBoolean cancelled, UrlPlaybackOptions options) {
            try {
                if (LivePlayback.runAudio(this, url, key, size, cancelled, options)) return;
            } catch (Exception e) {
                diag(id, "live_audio_failed", e.toString());
                // A failed live path schedules a retry in 3 s, but only if this worker is still
                // the current one.
                synchronized (this) { if (stop == cancelled) { workerRunning = false; retryAt = System.currentTimeMillis() + 3_000; } }
                return;
            }
            MediaReadScope.enter(cancelled);
            FFmpegFrameGrabber grabber = null;
            MinecraftPcmSink sink = null;
            try {
                diag(id, "audio_opening", "");
                grabber = openGrabber(url, key, size, options);
                grabber.setAudioChannels(2);
                grabber.start();
                MediaReadScope.endOpening();
                int rate = grabber.getSampleRate();
                int channels = grabber.getAudioChannels();
                double duration = Math.max(0, grabber.getLengthInTime() / 1_000_000.0);
                durationSeconds = duration;
                if (rate <= 0 || channels <= 0) throw new IllegalStateException("no audio stream");
                // A worker cancelled while opening gives up before a sink is created.
                if (cancelled.get()) return;
                sink = MinecraftPcmSink.open(rate);
                PcmOutputControls.bind(sink, spatial);
                MinecraftPcmSink active = sink;
                active.setClock(this::target);
                synchronized (this) {
                    if (stop != cancelled || cancelled.get()) return;
                    liveSink = active;
                }
                diag(id, "audio_output", "backend=OpenAL clock=media_pts rate=" + rate + " channels=" + channels + " mix=stereo-preserve");
                long seenRevision = -1;
                long lastSeek = 0;
                double decodedEnd = Double.NaN;
                boolean eof = false;
                boolean outputPaused = true;
                while (!cancelled.get()) {
                    long revision = controlRevision;
                    double expected = target();
                    // A clock more than 2 s past the end restarts at 0; otherwise it is clamped to
                    // 1 ms before the end.
                    if (duration > 0 && expected > duration + 2.0) {
                        synchronized (this) {
                            time = 0;
                            syncAt = System.currentTimeMillis();
                            controlRevision++;
                        }
                        expected = 0;
                        diag(
                                id,
                                "audio_seek_reset",
                                "reason=out_of_range duration=" + String.format(Locale.ROOT, "%.3f", duration)
                        );
                    } else if (duration > 0) expected = Math.min(expected, Math.max(0.0, duration - 0.001));
                    // On each revision change the output is paused, flushed and seeked to the
                    // expected time; pts stitching and EOF state are reset.
                    if (seenRevision != revision) {
                        active.pause(true);
                        outputPaused = true;
                        active.flush();
                        grabber.setAudioTimestamp((long) (expected * 1_000_000.0));
                        seenRevision = revision;
                        decodedEnd = Double.NaN;
                        eof = false;
                        lastSeek = System.currentTimeMillis();
                    }
                    boolean inactive = !playing || paused;
                    if (inactive && !outputPaused) {
                        active.pause(true);
                        outputPaused = true;
                    }
                    // Pause output when the buffered audio runs low, resume once enough is queued ahead of the clock.
                    double tail = active.tailSeconds();
                    double ahead = Double.isFinite(tail) ? tail - expected : 0.0;
                    double outputLead = active.outputLeadSeconds();
                    // Water marks follow the output lead: with a 0.05 s lead, output pauses under
                    // 0.08 s ahead and resumes at 0.16 s or at EOF.
                    double lowWater = Math.max(0.08, outputLead + 0.03);
                    double resumeWater = Math.max(0.16, outputLead + 0.10);
                    if (!inactive && !outputPaused && !eof && ahead < lowWater) {
                        active.pause(true);
                        outputPaused = true;
                    }
                    if (!inactive && outputPaused && (ahead >= resumeWater || eof)) {
                        active.pause(false);
                        outputPaused = false;
                    }
                    // Decoding stops once about 1.5 s plus the output lead is queued;
                    // prebufferSeconds only counts above 1.5, up to 2.0.
                    double wantedAhead = Math.max(1.5, Math.min(2.0, prebufferSeconds)) + outputLead;
                    if (ahead >= wantedAhead || eof) {
                        Thread.sleep(5);
                        continue;
                    }
                    // If decoding falls over 2 s behind the clock while playing, it seeks forward,
                    // at most once every 3 s.
                    if (!inactive && Double.isFinite(decodedEnd) && decodedEnd < expected - 2.0 && System.currentTimeMillis() - lastSeek > 3_000) {
                        active.pause(true);
                        outputPaused = true;
                        active.flush();
                        grabber.setAudioTimestamp((long) (expected * 1_000_000.0));
                        lastSeek = System.currentTimeMillis();
                    }
                    long grabStarted = System.nanoTime();
                    Frame frame = grabber.grabSamples();
                    MediaReadScope.check();
                    lastGrabMs = Math.max(0L, (System.nanoTime() - grabStarted) / 1_000_000L);
                    if (frame == null) {
                        eof = true;
                        continue;
                    }
                    // Frames decoded across a cancel or seek are discarded.
                    if (cancelled.get() || controlRevision != seenRevision || frame.samples == null) continue;
                    byte[] pcm = mixSpatialSamples(frame.samples, channels, spatial);
                    double rawPts = Math.max(0.0, frame.timestamp / 1_000_000.0);
                    // Four bytes per stereo 16-bit frame: 17640 bytes at 44100 Hz is 0.1 s.
                    double blockSeconds = pcm.length / (rate * 4.0);
                    double pts = rawPts;
                    // Timestamps within 35 ms of the previous block's end are snapped to it, so
                    // consecutive blocks stay gapless.
                    if (Double.isFinite(decodedEnd) && Math.abs(rawPts - decodedEnd) <= 0.035) {
                        pts = decodedEnd;
                    }
                    decodedEnd = pts + blockSeconds;
                    // Blocks that end more than 0.1 s before the clock are skipped instead of
                    // being queued.
                    if (pcm.length == 0 || decodedEnd < target() - 0.1) continue;
                    active.write(pcm, pts, cancelled);
                }
            } catch (Throwable t) {
                if (!cancelled.get()) {
                    if (options.online() && id.startsWith("screen-audio-")) {
                        McvAddonClient.requestOnlineRefresh(
                                id.substring("screen-audio-".length()),
                                key
                        );
                    }
                    diag(id, "audio_failed", t.toString());
                    LOGGER.error("[MCV-Addon] audio decode failed id={}", id, t);
                }
            } finally {
                try {
                    if (sink != null) sink.close();
                } catch (Throwable ignored) {
                }
                try {
                    if (grabber != null) grabber.close();
                } catch (Throwable ignored) {
                }
                synchronized (this) {
                    if (liveSink == sink) liveSink = null;
                    if (stop == cancelled) {
                        workerRunning = false;
                        retryAt = System.currentTimeMillis() + 3_000;
                    }
                }
                MediaReadScope.leave();
            }
        }

        /**
         * Forces the worker to seek again and allows an immediate restart; buffered output is
         * paused and flushed.
         */
        synchronized void recoverAfterRenderStall(long gap) {
            controlRevision++;
            retryAt = 0;
            MinecraftPcmSink sink = liveSink;
            if (sink != null) {
                sink.pause(true);
                sink.flush();
            }
            diag(
                    id,
                    "audio_render_resume",
                    "gapMs=" + gap + " target=" + String.format(
                            Locale.ROOT,
                            "%.3f",
                            target()
                    )
            );
        }

        @Override
        public synchronized void close() {
            stop.set(true);
            playing = false;
            MinecraftPcmSink sink = liveSink;
            if (sink != null) sink.pause(true);
        }
    }

    private static int pcmPeak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            peak = Math.max(peak, Math.abs(v));
        }
        return peak;
    }

    /**
     * Streams PCM through one channel of the game's sound engine. Writers queue timestamped PCM in
     * a software timeline; a pump every 10 ms asks the sound executor to feed the channel, and the
     * channel's reads pull data aligned to the media clock.
     */
    private static final class MinecraftPcmSink implements AutoCloseable {
        /**
         * One daemon pump thread for all sinks; each sink schedules its own fixed-rate task.
         */
        private static final ScheduledExecutorService AUDIO_PUMP = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "mcv-audio-pump");
            t.setDaemon(true);
            return t;
        });

        private final AudioFormat format;
        private final ChannelAccess.ChannelHandle handle;
        private ChannelAccess ownedAccess;
        private final PcmTimeline timeline;
        private final AtomicInteger queuedBytes = new AtomicInteger();
        private final AtomicBoolean closed = new AtomicBoolean();
        private final AtomicBoolean pumpPending = new AtomicBoolean();
        private final AtomicBoolean resetDevice = new AtomicBoolean();
        private final int streamChunkBytes;
        private ScheduledFuture<?> pumpTask;
        private volatile boolean paused;
        private volatile boolean streamAttached;
        private volatile Throwable pumpFailure;
        private volatile int sourceId;
        private volatile double deviceLatencySeconds;
        private volatile double queuedDeviceSeconds;
        private volatile double lastOutputPtsSeconds = Double.NaN;
        private volatile long lastOutputObservedAt;
        private volatile DoubleSupplier mediaClock;
        private double legacyNextPts;

        private MinecraftPcmSink(int rate, ChannelAccess.ChannelHandle handle) {
            // 16-bit stereo, signed, little-endian. Stream chunks last 20 ms, at least 1024 bytes
            // and a multiple of 4: 48000 Hz gives 3840 bytes.
            this.format = new AudioFormat(rate, 16, 2, true, false);
            this.handle = handle;
            streamChunkBytes = Math.max(
                    1024,
                    rate * 4 / 50
            ) / 4 * 4;
            this.timeline = new PcmTimeline(rate, 2.0);
        }

        /**
         * The engine, library and executor are found by field type, and the sink owns a new
         * ChannelAccess. The streaming channel must appear and be configured within 3 s each; the
         * sink starts paused, and a failed setup closes it.
         */
        static MinecraftPcmSink open(int rate) throws Exception {
            if (rate <= 0) {
                throw new IllegalArgumentException("bad sample rate");
            }
            SoundManager manager = Minecraft.getInstance().getSoundManager();
            SoundEngine engine = fieldOfType(manager, SoundEngine.class);
            Library library = fieldOfType(engine, Library.class);
            SoundEngineExecutor executor = fieldOfType(engine, SoundEngineExecutor.class);
            ChannelAccess access = new ChannelAccess(library, executor);
            ChannelAccess.ChannelHandle handle = access
                    .createHandle(Library.Pool.STREAMING)
                    .get(3, TimeUnit.SECONDS);
            if (handle == null) {
                throw new IllegalStateException("no streaming channel");
            }
            MinecraftPcmSink sink = new MinecraftPcmSink(rate, handle);
            sink.ownedAccess = access;
            sink.paused = true;
            CompletableFuture<Void> opened = new CompletableFuture<>();
            handle.execute(ch -> {
                try {
                    sink.sourceId = sourceOf(ch);
                    // Relative playback with attenuation off; output position is not left to
                    // OpenAL here.
                    ch.setRelative(true);
                    ch.disableAttenuation();
                    ch.setVolume(1f);
                    ch.setLooping(false);
                    opened.complete(null);
                } catch (Throwable ex) {
                    opened.completeExceptionally(ex);
                }
            });
            try {
                opened.get(3, TimeUnit.SECONDS);
            } catch (Exception ex) {
                sink.close();
                throw ex;
            }
            sink.pumpTask = AUDIO_PUMP.scheduleAtFixedRate(
                    sink::requestPump,
                    0L,
                    10L,
                    TimeUnit.MILLISECONDS
            );
            return sink;
        }

        void setClock(DoubleSupplier clock) {
            this.mediaClock = clock;
        }

        double tailSeconds() {
            return timeline.tailSeconds();
        }

        /**
         * Device latency plus four stream chunks: at 48000 Hz that is 3840 * 4 / 192000 = 0.08 s
         * on top of latency.
         */
        double outputLeadSeconds() {
            return deviceLatencySeconds
                    + streamChunkBytes * 4.0 / (format.getSampleRate() * 4.0);
        }

        /**
         * Reads the first non-static final int field of Channel as the OpenAL source id.
         */
        private static int sourceOf(Channel channel) throws Exception {
            for (Field f : Channel.class.getDeclaredFields()) {
                if (f.getType() == int.class && !Modifier.isStatic(f.getModifiers())
                        && Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    return f.getInt(channel);
                }
            }
            throw new IllegalStateException("OpenAL source field missing");
        }

        /**
         * pumpPending allows only one queued pump per sink; failures are stored and rethrown by
         * the next write.
         */
        void requestPump() {
            if (closed.get() || handle.isStopped()) {
                return;
            }
            if (pumpPending.compareAndSet(false, true)) {
                handle.execute(ch -> {
                    try {
                        pumpNow(ch);
                    } catch (Throwable ex) {
                        pumpFailure = ex;
                    } finally {
                        pumpPending.set(false);
                    }
                });
            }
        }

        /**
         * Volume is refreshed on every pump. After a flush the source is stopped and its queued
         * buffers removed, so old audio is not heard; the stream is attached once and updated
         * afterwards.
         */
        void pumpNow(Channel channel) throws Exception {
            channel.setVolume(McvAudioControls.channelVolume());
            if (closed.get()) {
                return;
            }
            if (sourceId == 0) {
                sourceId = sourceOf(channel);
            }
            if (resetDevice.getAndSet(false)) {
                channel.stop();
                int n = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
                if (n > 0) {
                    int[] buffers = new int[n];
                    AL10.alSourceUnqueueBuffers(sourceId, buffers);
                    AL10.alDeleteBuffers(buffers);
                }
                AL10.alSourcei(sourceId, AL10.AL_BUFFER, 0);
                streamAttached = false;
                queuedDeviceSeconds = 0;
            }
            if (paused) {
                channel.pause();
                return;
            }
            if (!streamAttached) {
                channel.attachBufferStream(stream);
                streamAttached = true;
            } else {
                channel.updateStream();
            }
            if (!channel.playing()) {
                channel.play();
            }
        }

        static void pumpChannel(Channel ch, boolean paused) {
            if (paused) {
                ch.pause();
                return;
            }
            ch.updateStream();
            if (!ch.playing()) {
                ch.play();
            }
        }

        /**
         * Repeated calls with the same value do nothing; the change itself runs on the channel's
         * executor.
         */
        void pause(boolean value) {
            if (paused == value) {
                return;
            }
            paused = value;
            handle.execute(ch -> {
                if (value) {
                    ch.pause();
                } else {
                    ch.unpause();
                }
            });
        }

        /** Assigns contiguous PTS values, continuing from the previous untimed write. */
        void write(byte[] pcm, AtomicBoolean cancelled) throws InterruptedException {
            double pts = legacyNextPts;
            legacyNextPts += pcm == null ? 0.0 : pcm.length / (format.getSampleRate() * 4.0);
            write(pcm, pts, cancelled);
        }

        /**
         * Accepts at most rate * 8 bytes (2 s) per call, in whole frames with a finite pts. It
         * retries every 5 ms until the timeline accepts, returns on close or cancel, and throws
         * when the channel has stopped or a pump failed.
         */
        void write(byte[] pcm, double pts, AtomicBoolean cancelled) throws InterruptedException {
            if (pcm == null || pcm.length == 0) {
                return;
            }
            if (!Double.isFinite(pts) || pts < 0 || pcm.length % 4 != 0
                    || pcm.length > format.getSampleRate() * 8.0F) {
                throw new IllegalArgumentException("invalid timestamped PCM");
            }
            while (true) {
                VodAudioRecovery.beforeWrite(this);
                if (closed.get() || cancelled.get()) {
                    return;
                }
                if (handle.isStopped() || pumpFailure != null) {
                    throw new IllegalStateException("OpenAL channel unavailable", pumpFailure);
                }
                synchronized (this) {
                    if (timeline.offer(pcm, pts)) {
                        queuedBytes.set(timeline.queuedBytes());
                        return;
                    }
                }
                Thread.sleep(5L);
            }
        }

        private synchronized void clearSoftware() {
            timeline.clear();
            queuedBytes.set(0);
            legacyNextPts = 0;
        }

        /**
         * Clears software state now and makes the next pump drop what the device still holds.
         */
        void flush() {
            clearSoftware();
            lastOutputPtsSeconds = Double.NaN;
            lastOutputObservedAt = 0;
            resetDevice.set(true);
        }

        /**
         * Requests are clamped to 4 bytes up to one chunk, in whole frames. The desired timeline
         * position is the clock plus audio still queued in OpenAL plus device latency, e.g. 3
         * buffers of 0.02 s with 0.005 s played gives 0.055 s queued.
         */
        private synchronized ByteBuffer readPcm(int requested) {
            if (closed.get()) {
                return PcmOutputControls.apply(null, mcvOutputSpatial);
            }
            int bytes = Math.max(
                    4,
                    Math.min(streamChunkBytes, requested > 0 ? requested : streamChunkBytes)
            );
            bytes = bytes / 4 * 4;
            double desired = Double.NaN;
            DoubleSupplier clock = mediaClock;
            if (clock != null) {
                double remaining = 0.0D;
                if (sourceId != 0) {
                    int count = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
                    double offset = AL10.alGetSourcef(sourceId, AL11.AL_SEC_OFFSET);
                    remaining = Math.max(
                            0.0D,
                            count * streamChunkBytes
                                    / (format.getSampleRate() * 4.0) - offset
                    );
                    if (AL.getCapabilities().AL_SOFT_source_latency) {
                        double[] latency = new double[2];
                        SOFTSourceLatency.alGetSourcedvSOFT(sourceId, SOFTSourceLatency.AL_SEC_OFFSET_LATENCY_SOFT, latency);
                        // Latency readings outside 0..1 s are ignored and the previous value is
                        // kept.
                        if (Double.isFinite(latency[1]) && latency[1] >= 0.0D && latency[1] <= 1.0D) {
                            deviceLatencySeconds = latency[1];
                        }
                    }
                }
                queuedDeviceSeconds = remaining;
                desired = clock.getAsDouble() + remaining + deviceLatencySeconds;
            }
            ByteBuffer out = ByteBuffer.allocateDirect(bytes);
            timeline.read(out, bytes, desired);
            // Estimated timestamp now audible: start of this read minus what is still queued and
            // the device latency, floored at 0.
            lastOutputPtsSeconds = Math.max(
                    0.0D,
                    timeline.outputStartSeconds() - queuedDeviceSeconds - deviceLatencySeconds
            );
            lastOutputObservedAt = System.currentTimeMillis();
            queuedBytes.set(timeline.queuedBytes());
            out.flip();
            return PcmOutputControls.apply(out, mcvOutputSpatial);
        }

        /**
         * The game reads PCM through this stream; closing it also closes the sink and drops queued
         * audio.
         */
        private final AudioStream stream = new AudioStream() {
            @Override
            public AudioFormat getFormat() {
                return format;
            }

            @Override
            public ByteBuffer read(int requested) {
                return readPcm(requested);
            }

            @Override
            public void close() {
                closed.set(true);
                clearSoftware();
            }
        };

        /**
         * Idempotent; the channel is stopped and released on its own executor, and errors during
         * release are ignored.
         */
        @Override
        public void close() {
            if (!closed.compareAndSet(false, true)) {
                mcvOutputSpatial = null;
                return;
            }
            if (pumpTask != null) {
                pumpTask.cancel(false);
            }
            clearSoftware();
            try {
                handle.execute(ch -> {
                    ch.stop();
                    if (ownedAccess != null) {
                        ownedAccess.clear();
                    } else {
                        handle.release();
                    }
                });
            } catch (Throwable ignored) {
            }
            mcvOutputSpatial = null;
        }

        public volatile Object mcvOutputSpatial;
    }

    /**
     * Walks the class hierarchy and returns the first field whose type and value match; without
     * one it throws NoSuchFieldException.
     */
    private static <T> T fieldOfType(Object owner, Class<T> type) throws Exception {
        if (owner == null) {
            throw new IllegalStateException("sound owner missing");
        }
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object v = f.get(owner);
                    if (type.isInstance(v)) {
                        return type.cast(v);
                    }
                }
            }
        }
        throw new NoSuchFieldException(type.getName());
    }

    /**
     * Turns 16-bit packed or planar input into interleaved little-endian stereo; planar frames are
     * limited by the shortest plane. Mono is copied to both sides, stereo passes through, and
     * larger layouts are downmixed, e.g. 6 channels: left = (FL + 0.707 FC + 0.35 LFE + 0.707 BL)
     * * 0.5. Errors yield an empty array.
     */
    private static byte[] mixSpatialSamples(Buffer[] buffers, int channels, SpatialAudio audio) {
        SpatialAudio spatial = null;
        try {
            if (buffers == null || buffers.length == 0 || !(buffers[0] instanceof ShortBuffer)) {
                return new byte[0];
            }
            int inCh = Math.max(1, channels);
            ShortBuffer packed = null;
            ShortBuffer[] planar = null;
            int frames;
            if (buffers.length == 1) {
                packed = ((ShortBuffer) buffers[0]).duplicate();
                frames = packed.remaining() / inCh;
            } else {
                int used = Math.min(inCh, buffers.length);
                planar = new ShortBuffer[used];
                frames = Integer.MAX_VALUE;
                for (int c = 0; c < used; c++) {
                    if (!(buffers[c] instanceof ShortBuffer)) {
                        return new byte[0];
                    }
                    planar[c] = ((ShortBuffer) buffers[c]).duplicate();
                    frames = Math.min(frames, planar[c].remaining());
                }
            }
            if (frames <= 0 || frames == Integer.MAX_VALUE) {
                return new byte[0];
            }
            StereoGain gain = spatial == null
                    ? new StereoGain(1.0F, 1.0F)
                    : spatial.gains();
            byte[] out = new byte[frames * 4];
            int oi = 0;
            // 1/sqrt(2), the equal-power weight for center and surround channels.
            final double M = 0.70710678;
            for (int f = 0; f < frames; f++) {
                double left;
                double right;
                if (inCh == 1) {
                    double m = pcmSample(packed, planar, inCh, f, 0);
                    left = m;
                    right = m;
                } else if (inCh == 2) {
                    left = pcmSample(packed, planar, inCh, f, 0);
                    right = pcmSample(packed, planar, inCh, f, 1);
                } else {
                    double fl = pcmSample(packed, planar, inCh, f, 0);
                    double fr = pcmSample(packed, planar, inCh, f, 1);
                    if (inCh == 3) {
                        double fc = pcmSample(packed, planar, inCh, f, 2);
                        left = (fl + M * fc) * 0.75;
                        right = (fr + M * fc) * 0.75;
                    } else if (inCh == 4) {
                        double bl = pcmSample(packed, planar, inCh, f, 2);
                        double br = pcmSample(packed, planar, inCh, f, 3);
                        left = (fl + M * bl) * 0.75;
                        right = (fr + M * br) * 0.75;
                    } else if (inCh == 5) {
                        double fc = pcmSample(packed, planar, inCh, f, 2);
                        double bl = pcmSample(packed, planar, inCh, f, 3);
                        double br = pcmSample(packed, planar, inCh, f, 4);
                        left = (fl + M * fc + M * bl) * 0.5;
                        right = (fr + M * fc + M * br) * 0.5;
                    } else if (inCh == 6) {
                        double fc = pcmSample(packed, planar, inCh, f, 2);
                        double lfe = pcmSample(packed, planar, inCh, f, 3);
                        double bl = pcmSample(packed, planar, inCh, f, 4);
                        double br = pcmSample(packed, planar, inCh, f, 5);
                        left = (fl + M * fc + 0.35 * lfe + M * bl) * 0.5;
                        right = (fr + M * fc + 0.35 * lfe + M * br) * 0.5;
                    } else if (inCh == 7) {
                        double fc = pcmSample(packed, planar, inCh, f, 2);
                        double lfe = pcmSample(packed, planar, inCh, f, 3);
                        double bc = pcmSample(packed, planar, inCh, f, 4);
                        double sl = pcmSample(packed, planar, inCh, f, 5);
                        double sr = pcmSample(packed, planar, inCh, f, 6);
                        left = (fl + M * fc + 0.35 * lfe + 0.5 * bc + M * sl) * 0.45;
                        right = (fr + M * fc + 0.35 * lfe + 0.5 * bc + M * sr) * 0.45;
                    } else {
                        double fc = pcmSample(packed, planar, inCh, f, 2);
                        double lfe = pcmSample(packed, planar, inCh, f, 3);
                        double bl = pcmSample(packed, planar, inCh, f, 4);
                        double br = pcmSample(packed, planar, inCh, f, 5);
                        double sl = pcmSample(packed, planar, inCh, f, 6);
                        double sr = pcmSample(packed, planar, inCh, f, 7);
                        left = (fl + M * fc + 0.35 * lfe + 0.5 * bl + M * sl) * 0.42;
                        right = (fr + M * fc + 0.35 * lfe + 0.5 * br + M * sr) * 0.42;
                    }
                }
                // Clipped to 16 bits and written low byte first.
                short lv = clip16(Math.round(left * gain.left));
                short rv = clip16(Math.round(right * gain.right));
                out[oi++] = (byte) lv;
                out[oi++] = (byte) (lv >>> 8);
                out[oi++] = (byte) rv;
                out[oi++] = (byte) (rv >>> 8);
            }
            return out;
        } catch (Throwable ex) {
            LOGGER.error("[MCV-Addon] PCM mix failed", ex);
            return new byte[0];
        }
    }

    /**
     * Channels outside the layout and reads past a buffer's limit return 0 (silence).
     */
    private static int pcmSample(ShortBuffer packed, ShortBuffer[] planar, int channels, int frame, int channel) {
        if (channel < 0 || channel >= channels) {
            return 0;
        }
        if (packed != null) {
            int index = packed.position() + frame * channels + channel;
            return index < packed.limit() ? packed.get(index) : 0;
        }
        if (planar == null || channel >= planar.length || planar[channel] == null) {
            return 0;
        }
        ShortBuffer b = planar[channel];
        int index = b.position() + frame;
        return index < b.limit() ? b.get(index) : 0;
    }

    /**
     * Saturates to the 16-bit range instead of wrapping.
     */
    private static short clip16(long v) {
        return (short) Math.max(-32768, Math.min(32767, v));
    }

    private static String sourceLabel(String s) {
        if (s == null) {
            return "";
        }
        try {
            URI u = URI.create(s);
            if (u.getScheme() == null) {
                return s;
            }
            return new URI(u.getScheme(), u.getAuthority(), u.getPath(), null, null).toString();
        } catch (Throwable ignored) {
            return s;
        }
    }

    /**
     * Identifiers keep lowercase letters, digits and _ . / -; anything else becomes _, e.g.
     * "Screen-A 1" becomes "screen-a_1".
     */
    private static String sanitize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
    }

    /**
     * A missing key, JSON null or an unreadable value returns the default.
     */
    private static String str(JsonObject j, String k, String d) {
        try {
            return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : d;
        } catch (Exception e) {
            return d;
        }
    }

    /**
     * The same default-on-failure rule applies to booleans, ints and doubles below.
     */
    private static boolean bool(JsonObject j, String k, boolean d) {
        try {
            return j.has(k) ? j.get(k).getAsBoolean() : d;
        } catch (Exception e) {
            return d;
        }
    }

    private static int integer(JsonObject j, String k, int d) {
        try {
            return j.has(k) ? j.get(k).getAsInt() : d;
        } catch (Exception e) {
            return d;
        }
    }

    private static double num(JsonObject j, String k, double d) {
        try {
            return j.has(k) ? j.get(k).getAsDouble() : d;
        } catch (Exception e) {
            return d;
        }
    }

    // Rethrows any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
