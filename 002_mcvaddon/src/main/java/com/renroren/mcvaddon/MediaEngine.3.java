package com.renroren.mcvaddon;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.Minecraft;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

public final class MediaEngine {
    private static final ExecutorService IO =
            Executors.newThreadPerTaskExecutor(Thread.ofVirtual()
                    .name("mcv-media-", 0).factory());

    private static final class MediaSession implements AutoCloseable {
        final String source;
        final String kind;
        final String screenId;
        final String mediaKey;
        final long mediaSize;
        final AtomicBoolean closed = new AtomicBoolean();
        final AtomicBoolean readyReported = new AtomicBoolean();
        volatile long lastSeekAt;
        volatile boolean readyAcked;
        volatile boolean bufferComplete;
        volatile boolean bufferedToEnd;
        volatile boolean localBuffering;
        volatile double bufferedSeconds;
        volatile double requiredBufferSeconds = 0.35;
        volatile double durationSeconds;
        volatile double networkBufferAheadSeconds;
        volatile long failedAt;
        volatile String activeDecoder = "software";
        volatile UrlPlaybackOptions network = UrlPlaybackOptions.NONE;
        volatile long seekRevision;
        private final AtomicLong decodedFrames = new AtomicLong();
        private final AtomicLong presentedFrames = new AtomicLong();
        private volatile long lastDecodedAtMs;
        private volatile long lastPresentedAtMs;
        private volatile long lastLateProgressDiagAt;
        private volatile double diagnosticSourceFps;
        private volatile long lastGrabMs;
        private volatile RollingVideoBuffer diagnosticQueue;
        private final AtomicReference<UploadFrame> pendingUpload = new AtomicReference<>();
        private final AtomicBoolean uploadScheduled = new AtomicBoolean();
        private volatile double presentationOffset;
        private volatile double lastPresentationPts = -1.0;
        private volatile long presentationClockAt;

        private record UploadFrame(int width, int height, int[] abgr, Frame nativeFrame, long revision, long ptsUs) {}

        private void runRollingVideo(FFmpegFrameGrabber grabber) throws Exception {

            if (LivePlayback.runVideo(this, grabber)) {
                return;
            }

            var queue = new RollingVideoBuffer(192L * 1024L * 1024L);
            diagnosticQueue = queue;
            var producerDone = new AtomicBoolean();
            var duration = Math.max(0, grabber.getLengthInTime() / 1_000_000d);
            var sourceFps = Math.max(1d, grabber.getVideoFrameRate());
            diagnosticSourceFps = sourceFps;
            durationSeconds = duration;
            normalizeOutOfRangeClock(duration, sourceFps);
            var p2pPreparedAt = Double.NaN;
            if (mediaSize > 0 && (!network.online() || network.cacheable())
                    && !mediaKey.isBlank() && duration > 0) {
                var startAt = targetTime();
                if (McvAddonClient.prepareP2pStartupBuffer(screenId, mediaKey, source,
                        mediaSize, startAt, duration)) {
                    p2pPreparedAt = startAt;
                    localBuffering = true;
                }
            }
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
                        Frame dueFrame = queue.pollDue(clock);
                        if (dueFrame == null) {
                            Thread.sleep(3);
                            continue;
                        }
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
                    if (mediaSize > 0 && (!network.online() || network.cacheable())
                            && !mediaKey.isBlank() && duration > 0
                            && now - lastMediaBufferMaintain >= 1_000) {
                        lastMediaBufferMaintain = now;
                        McvAddonClient.maintainP2pMediaBuffer(screenId, mediaKey, source,
                                mediaSize, target, duration);
                    }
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
                        try (var window = VideoPrebuffer.decode(grabber, target, requiredBufferSeconds,
                                () -> closed.get() || seekRevision != revision,
                                sourceFrame -> {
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
                            while (!window.frames.isEmpty()) {
                                Frame ready = window.frames.peekFirst();
                                if (!queue.offerOwned(ready)) {
                                    throw new IllegalStateException("prebuffer exceeds rolling queue");
                                }
                                window.frames.removeFirst();
                            }
                            bufferedSeconds = window.seconds;
                            bufferedToEnd = window.eof;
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
                    if (!videoPresentationActive() || eof) {
                        Thread.sleep(5);
                        continue;
                    }
                    var ahead = queue.tailSeconds() - continuousVideoTime(queue);
                    if (ahead >= Math.max(.35, requiredBufferSeconds) || !queue.hasRoom()) {
                        Thread.sleep(3);
                        continue;
                    }
                    var liveTarget = continuousVideoTime(queue);
                    var liveLag = decodedAt < 0d ? 0d : liveTarget - decodedAt;
                    var pictureStale = lastPresentedAtMs <= 0L
                            || now - lastPresentedAtMs > 400L;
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
                    lastGrabMs = Math.max(0L, (System.nanoTime() - grabStarted) / 1_000_000L);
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

                    var lateBy = targetTime() - decodedAt;
                    if (lateBy > Math.max(.35d, 3d / sourceFps)) {
                        long progressNow = System.currentTimeMillis();

                        if (lastPresentedAtMs > 0L && progressNow - lastPresentedAtMs < 125L) {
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

                    if (!queue.offer(decoded)) queue.noteDropped();
                }
            } finally {
                producerDone.set(true);
                presenter.cancel(true);
                queue.close();
                if (diagnosticQueue == queue) diagnosticQueue = null;
            }
        }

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
                queueUpload(new UploadFrame(iw, ih, pixels, null, seekRevision, ptsUs));
            } catch (Throwable ex) {
                releaseUploadFrame(new UploadFrame(iw, ih, pixels, null, seekRevision, ptsUs));
                throw ex;
            }
        }

        private void scheduleUpload() {
            if (uploadScheduled.compareAndSet(false, true)) {
                Minecraft.getInstance().execute(this::uploadLatest);
            }
        }


    }
}
