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

public final class MediaEngine {
    private static final ExecutorService IO = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("mcv-media-", 0L)
        .factory());

    private static volatile BiConsumer<String, String> READY_LISTENER = (screenId, mediaKey) -> { };

    private static final class MediaSession implements AutoCloseable {

        private record UploadFrame(int width, int height, int[] abgr, Frame nativeFrame, long revision, long ptsUs) { }

        final String key, source, kind, shape, screenId, mediaKey;
        final int offCol, offBottom, w, h, screenW, screenH;
        final long mediaSize;
        final boolean streamCache;
        final SpatialAudio spatial;
        final AtomicBoolean closed = new AtomicBoolean(), readyReported = new AtomicBoolean();
        final boolean reportVideoReady;
        volatile boolean wantedPlaying, wantedPaused;
        volatile double wantedTime;
        volatile long serverSyncAt;
        volatile DynamicTexture texture;
        volatile Identifier textureId;

        volatile boolean firstFrameLogged, firstFrameUploaded, textureUploaded;
        volatile boolean bufferComplete;
        volatile boolean bufferedToEnd;
        volatile boolean localBuffering;
        volatile long uploadedRevision = -1L;
        volatile double bufferedSeconds, requiredBufferSeconds = 0.35, durationSeconds;
        volatile double networkBufferAheadSeconds;
        volatile long failedAt, lastReadyReportAt, lastSeekAt;
        volatile boolean readyAcked;
        private final AtomicBoolean started = new AtomicBoolean();
        private volatile long lastSyncBufferMaintain;
        volatile String activeDecoder = "software";
        volatile boolean hardwareDecode;
        volatile int hardwareRecoveries;
        private final String textureKey = UUID.randomUUID().toString();
        volatile UrlPlaybackOptions network = UrlPlaybackOptions.NONE;
        volatile boolean canvasLayer;
        volatile boolean placementPreviewRaw;
        volatile int layoutZoomStep;
        volatile int layoutShiftPx;
        volatile int layoutShiftY;
        volatile long seekRevision;
        private Consumer<BufferedImage> frameOutput = this::upload;
        private final AtomicLong decodedFrames = new AtomicLong(), presentedFrames = new AtomicLong();
        private volatile long lastDecodedAtMs, lastPresentedAtMs, lastUploadAtMs;
        private static final double PAUSED_CATCHUP_TOLERANCE_SECONDS = 0.12;
        private static final long LATE_PROGRESS_INTERVAL_MS = 125L;
        private volatile boolean pausedCatchupActive;
        private volatile long lastLateProgressDiagAt;
        private volatile boolean gifFirstFrameRequested = true;
        private volatile double uploadedPts = Double.NaN, submittedPts = Double.NaN, diagnosticSourceFps;
        private volatile long lastGeometryAtMs, lastFrameChangeMs, lastGrabMs, lastUploadCostUs;
        private final AtomicLong diagnosticUploadedFrames = new AtomicLong(), submittedFrames = new AtomicLong(),
            geometrySubmissions = new AtomicLong();
        private long submittedUploadSerial, lastDiagnosticAt, lastDiagnosticFrames, lastDiagnosticRenders;
        private volatile RollingVideoBuffer diagnosticQueue;
        private final AtomicReference<UploadFrame> pendingUpload = new AtomicReference<>();
        private final AtomicBoolean uploadScheduled = new AtomicBoolean();
        private final Object uploadBufferLock = new Object();
        private int[] reusableAbgr;
        private boolean reusableAbgrInUse;
        private volatile int sourcePixelW = 1, sourcePixelH = 1;
        private volatile double presentationOffset;
        private volatile double lastPresentationPts = -1.0;
        private volatile long presentationClockAt;
        volatile boolean mcvLive;
        volatile long mcvLiveOriginUs;
        volatile Object mcvLiveSink, mcvLiveProbe;

        private void noteGeometry() {
            if (!visualReady()) return;
            long now = System.currentTimeMillis();
            lastGeometryAtMs = now;
            geometrySubmissions.incrementAndGet();
            long serial = diagnosticUploadedFrames.get();
            submittedPts = uploadedPts; if (serial != submittedUploadSerial) { submittedUploadSerial = serial; lastFrameChangeMs = now; submittedFrames.incrementAndGet(); }
        }

        private int[] acquireAbgrBuffer(int pixels) {
            synchronized (uploadBufferLock) {
                if (reusableAbgrInUse) return null;
                if (reusableAbgr == null || reusableAbgr.length != pixels) reusableAbgr = new int[pixels];
                reusableAbgrInUse = true;
                return reusableAbgr;
            }
        }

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

        private void queueUpload(UploadFrame frame) {
            UploadFrame replaced = pendingUpload.getAndSet(frame);
            if (replaced != null) releaseUploadFrame(replaced);
            scheduleUpload();
        }

        boolean retryDue(long now) { return failedAt > 0L && now - failedAt >= 3000L; }

        boolean visualReady() {
            return !closed.get() && textureUploaded && textureId != null && texture != null;
        }

        boolean localBuffering() { return localBuffering; }

        void maybeReady() {
            if (!closed.get() && failedAt == 0L && firstFrameUploaded && uploadedRevision == seekRevision && bufferComplete && !localBuffering && readyReported.compareAndSet(false, true)) {
                diag(screenId, "ready", "buffer=" + bufferedSeconds);
                announceReady(System.currentTimeMillis());
            }
        }

        MediaSession(String key, String source, String kind, String shape, int offCol, int offBottom, int w, int h, int screenW, int screenH, SpatialAudio spatial, String screenId, String mediaKey, boolean reportVideoReady) {
            this(key, source, kind, shape, offCol, offBottom, w, h, screenW, screenH, spatial, screenId, mediaKey, 0L, false, reportVideoReady);
        }

        MediaSession(String key, String source, String kind, String shape, int offCol, int offBottom, int w, int h, int screenW, int screenH, SpatialAudio spatial, String screenId, String mediaKey, long mediaSize, boolean streamCache, boolean reportVideoReady) {
            this.key = key; this.source = source; this.kind = kind; this.shape = "RECTANGLE"; this.offCol = offCol; this.offBottom = offBottom;
            this.w = w; this.h = h; this.screenW = screenW; this.screenH = screenH; this.spatial = spatial;
            this.screenId = screenId == null ? "" : screenId; this.mediaKey = mediaKey == null ? "" : mediaKey; this.mediaSize = mediaSize; this.streamCache = streamCache; this.reportVideoReady = reportVideoReady;
            this.serverSyncAt = System.currentTimeMillis();
        }
        synchronized void sync(boolean playing, boolean paused, double time, long serverTimeMs) {
            long now = System.currentTimeMillis();
            if (durationSeconds > 0.0 && time > durationSeconds + 0.25) {
                diag(screenId, "seek_clamp_out_of_range", "requested=" + String.format(Locale.ROOT, "%.3f", time) + " duration=" + String.format(Locale.ROOT, "%.3f", durationSeconds));
                time = Math.max(0.0, durationSeconds - 0.001);
            }
            double current = targetTime();
            if (playing && !paused && wantedPlaying && !wantedPaused && time < current && current - time < 1.5) time = Math.max(time, current - 0.10);
            double diff = Math.abs(time - current);
            // A paused-state catch-up counts as a clock jump and bumps the seek revision.
            boolean userAdjustedPauseState = started.get() && playing && paused && !wantedPaused && localBehindTarget(time);
            boolean seek = (playing && !paused && diff > 0.35) || (!playing || paused) && Math.abs(time - this.wantedTime) > 0.04 || userAdjustedPauseState;
            boolean gifNoClockReset = "gif".equals(kind) && started.get() && wantedPlaying && !playing && !paused;
            if (gifNoClockReset) { gifFirstFrameRequested = true; releaseUploadFrame(pendingUpload.getAndSet(null)); }
            if (started.get() && seek) seekRevision = LivePlayback.nextRevision(seekRevision, mcvLive);
            this.wantedTime = Math.max(0.0, time);
            serverSyncAt = now;
            wantedPaused = paused;
            wantedPlaying = playing;
            if (!playing || paused) localBuffering = false;
            // Re-evaluate the catch-up state once the target has been updated.
            if (userAdjustedPauseState) pausedCatchupNeeded();
            if ("video".equals(kind) && mediaSize > 0L && (!network.online() || network.cacheable()) && !mediaKey.isBlank()) {
                double playhead = targetTime();
                McvAddonClient.noteP2pPlayhead(mediaKey, playhead);
                if (now - lastSyncBufferMaintain >= 500L) {
                    lastSyncBufferMaintain = now;
                    double duration = durationSeconds > 0.0 ? durationSeconds : McvAddonClient.indexedDurationSeconds(mediaKey);
                    if (duration > 0.0) McvAddonClient.maintainP2pMediaBuffer(screenId, mediaKey, source, mediaSize, playhead, duration);
                }
            }
            boolean start = true;
            if (start && started.compareAndSet(false, true)) {
                if ("video".equals(kind) && mediaSize > 0L && (!network.online() || network.cacheable()) && !mediaKey.isBlank()) {
                    McvAddonClient.prefetchSelectedVideo(screenId, mediaKey, source, mediaSize, wantedTime);
                }
                IO.submit(this::decodeLoop);
            }
        }

        void retryReady(long now, boolean serverAck) {
            maybeReady();
            if (!reportVideoReady || !"video".equals(kind) || !readyReported.get()) return;
            if (serverAck) { readyAcked = true; return; }
            readyAcked = false;
            if (now - lastReadyReportAt >= 500L) announceReady(now);
        }

        void ackReady(String mediaKey) { if (this.mediaKey.equals(mediaKey)) readyAcked = true; }

        void announceReady(long now) {
            if (!reportVideoReady || !"video".equals(kind) || !readyReported.get() || screenId.isBlank() || mediaKey.isBlank()) return;
            lastReadyReportAt = now;
            try { MediaEngine.READY_LISTENER.accept(screenId, mediaKey); } catch (Throwable ignored) { }
        }

        private synchronized void normalizeOutOfRangeClock(double duration, double fps) {
            if (duration <= 0.0) return;
            double max = Math.max(0.0, duration - 1.0 / Math.max(1.0, fps));
            if (wantedTime > duration + 0.25) {
                double requested = wantedTime; wantedTime = max; serverSyncAt = System.currentTimeMillis(); seekRevision++;
                diag(screenId, "seek_clamp_out_of_range", "requested=" + String.format(Locale.ROOT, "%.3f", requested) + " duration=" + String.format(Locale.ROOT, "%.3f", duration));
            } else if (wantedTime > max) { wantedTime = max; serverSyncAt = System.currentTimeMillis(); seekRevision++; }
        }

        double targetTime() {
            double target = wantedTime + (wantedPlaying && !wantedPaused ? (System.currentTimeMillis() - serverSyncAt) / 1000.0 : 0.0);
            // Once the duration is known, the target is clamped to just before the end.
            return durationSeconds > 0.0 ? Math.min(target, Math.max(0.0, durationSeconds - 0.001)) : target;
        }

        private double localDisplayedTime() {
            double uploaded = uploadedPts;
            if (Double.isFinite(uploaded) && uploaded >= 0.0) return uploaded;
            uploaded = lastPresentationPts;
            return Double.isFinite(uploaded) && uploaded >= 0.0 ? uploaded : -1.0;
        }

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
            boolean active = "video".equals(kind) && wantedPlaying && wantedPaused && localBehindTarget(target);
            if (active != pausedCatchupActive) {
                pausedCatchupActive = active;
                diag(screenId, active ? "paused_catchup_start" : "paused_catchup_done",
                    "target=" + String.format(Locale.ROOT, "%.3f", target)
                        + " displayed=" + String.format(Locale.ROOT, "%.3f", displayed));
            }
            return active;
        }

        private boolean videoPresentationActive() {
            boolean catchup = pausedCatchupNeeded();
            return wantedPlaying && (!wantedPaused || catchup);
        }

        /**
         * Seeking is treated as unsafe when an HEVC hardware decoder is active.
         */
        private boolean unsafeHardwareSeek() {
            String decoder = activeDecoder == null ? "" : activeDecoder.toLowerCase(Locale.ROOT);
            return hardwareDecode && decoder.startsWith("hevc_");
        }

    }

}
