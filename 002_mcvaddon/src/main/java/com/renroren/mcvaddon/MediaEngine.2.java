package com.renroren.mcvaddon;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("MCV-Addon");

    private record StartedVideoGrabber(FFmpegFrameGrabber grabber, String decoder, boolean hardware) {}

    private static final class MediaSession implements AutoCloseable {
        final String key;
        final String source;
        final String kind;
        final String shape;
        final String screenId;
        final String mediaKey;
        final int w;
        final int h;
        final long mediaSize;
        final AtomicBoolean closed = new AtomicBoolean();
        final AtomicBoolean readyReported = new AtomicBoolean();
        volatile boolean wantedPlaying;
        volatile boolean wantedPaused;
        volatile long lastSeekAt;
        volatile boolean readyAcked;
        volatile boolean firstFrameUploaded;
        volatile boolean bufferComplete;
        volatile boolean bufferedToEnd;
        volatile double bufferedSeconds;
        volatile double requiredBufferSeconds = 0.35;
        volatile double durationSeconds;
        volatile long failedAt;
        volatile String activeDecoder = "software";
        volatile boolean hardwareDecode;
        volatile UrlPlaybackOptions network = UrlPlaybackOptions.NONE;
        private final AtomicLong presentedFrames = new AtomicLong();
        private volatile long lastPresentedAtMs;
        private volatile boolean gifFirstFrameRequested = true;
        private volatile int sourcePixelW = 1;
        private volatile int sourcePixelH = 1;

        // Decodes the session's media until it is closed: static images are uploaded once,
        // GIFs and other non-video kinds are paced frame by frame, and videos are handed to
        // the rolling video pipeline (falling back to software decoding on hardware failure).
        private void decodeLoop() {
            MediaReadScope.enter(closed);
            if (source == null || source.isBlank()) {
                MediaReadScope.leave();
                return;
            }
            FFmpegFrameGrabber g = null;
            VideoPrebuffer.Window window = null;
            try {
                try (Java2DFrameConverter conv = new Java2DFrameConverter()) {
                    boolean staticImage = "image".equals(kind) || "logo".equals(kind);
                    boolean video = "video".equals(kind);
                    boolean gif = "gif".equals(kind);
                    MediaEngine.diag(screenId, "opening", kind);
                    if (staticImage) {
                        BufferedImage image = MediaEngine.loadStaticImageOnce(source, mediaKey, mediaSize);
                        upload(image);
                    } else if (!video) {
                        BufferedImage gifPoster = null;
                        if (gif) {
                            gifPoster = MediaEngine.loadGifPosterOnce(source, mediaKey, mediaSize);
                            sourcePixelW = gifPoster.getWidth();
                            sourcePixelH = gifPoster.getHeight();
                            upload(gifPoster, 0L);
                            gifFirstFrameRequested = false;
                            MediaEngine.diag(screenId, "gif_layout",
                                    "poster=" + sourcePixelW + "x" + sourcePixelH
                                    + " policy=logical-screen-locked");
                        }
                        g = MediaEngine.openGrabber(source, mediaKey, mediaSize, network);
                        if (gif) {
                            // RGBA output at the poster's size
                            g.setPixelFormat(26);
                            g.setImageWidth(Math.max(2, sourcePixelW));
                            g.setImageHeight(Math.max(2, sourcePixelH));
                            g.setImageScalingFlags(2);
                        }
                        g.start();
                        if (network.online()) {
                            MediaEngine.diag(screenId, "url_stream", "client_direct=true format=" + g.getFormat());
                        }
                        double duration = Math.max(0.0, g.getLengthInTime() / 1E06);
                        durationSeconds = duration;
                        normalizeOutOfRangeClock(duration, Math.max(1.0, g.getVideoFrameRate()));
                        double primedAt = -1.0;
                        boolean wasPaused = true;
                        long gifFrameDelayMs = gif
                                ? Math.max(10L, (long) Math.ceil(1000.0 / Math.max(1.0, g.getFrameRate())))
                                : 0L;
                        while (!closed.get()) {
                            double target = targetTime();
                            if (duration > 0.0) {
                                target = Math.min(target, Math.max(0.0, duration - 0.001));
                            }
                            boolean pausedNow = !wantedPlaying || wantedPaused;
                            if (gif && gifFirstFrameRequested) {
                                // Restart the GIF from its poster frame.
                                upload(gifPoster, 0L);
                                gifFirstFrameRequested = false;
                                g.setTimestamp(0L);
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
                                MediaEngine.diag(screenId, "buffering", "target=" + need);
                                window = VideoPrebuffer.decode(g, target, need, closed::get, prebufferedFrame -> {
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
                            if (pausedNow) {
                                wasPaused = true;
                                Thread.sleep(10L);
                                continue;
                            }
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
                                double actual = Math.max(0.0, g.getTimestamp() / 1E06);
                                if (video && !unsafeHardwareSeek()
                                        && Math.abs(actual - target) > 0.75
                                        && System.currentTimeMillis() - lastSeekAt > 1000L) {
                                    lastSeekAt = System.currentTimeMillis();
                                    g.setVideoTimestamp((long) (target * 1E06));
                                }
                                frame = g.grabImage();
                                MediaReadScope.check();
                            }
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
                                if (!video) {
                                    Thread.sleep(gif ? gifFrameDelayMs
                                            : Math.max(1L, (long) (1000.0 / Math.max(1.0, g.getFrameRate()))));
                                }
                            } finally {
                                if (owned) {
                                    frame.close();
                                }
                            }
                            primedAt = targetTime();
                        }
                    } else {
                        if (mediaSize > 0L
                                && (!network.online() || network.cacheable())
                                && !mediaKey.isBlank()) {
                            McvAddonClient.beginP2pOpening(screenId, mediaKey);
                        }
                        McvAddonClient.primeVideoOpening(screenId, mediaKey, source, mediaSize);
                        boolean directRgba = true;
                        StartedVideoGrabber startedVideo = MediaEngine.startVideoGrabber(source, mediaKey,
                                mediaSize, network, screenId, directRgba);
                        MediaReadScope.endOpening();
                        g = startedVideo.grabber();
                        activeDecoder = startedVideo.hardware()
                                ? startedVideo.decoder()
                                : "software:" + startedVideo.decoder();
                        hardwareDecode = startedVideo.hardware();
                        MediaEngine.configureVideoOutput(g, w, h, shape, screenId);
                        MediaEngine.diag(screenId, "gpu_pipeline",
                                "decode=" + activeDecoder + " hw=" + hardwareDecode + " directRgba=" + directRgba
                                + " render=gpu-texture upload=native-frame-single-copy+memcopy scale="
                                + (directRgba ? "ffmpeg" : "java2d-mask"));
                        if (network.online()) {
                            MediaEngine.diag(screenId, "url_stream", "client_direct=true format=" + g.getFormat());
                        }
                        try {
                            runRollingVideo(g);
                        } catch (Throwable hwFailure) {
                            if (!hardwareDecode) {
                                throw hwFailure;
                            }
                            // Ban the failing hardware decoder and continue immediately in software.
                            String detail = MediaEngine.errorDetail(hwFailure);
                            MediaEngine.banHardwareDecoder(startedVideo.decoder(), screenId, hwFailure);
                            MediaEngine.diag(screenId, "hw_runtime_fallback",
                                    "decoder=" + startedVideo.decoder() + " cause=" + detail
                                    + " immediateSoftware=true");
                            try {
                                g.close();
                            } catch (Throwable ignored) {
                            }
                            g = MediaEngine.openGrabber(source, mediaKey, mediaSize, network, null, directRgba);
                            g.start();
                            activeDecoder = "software:fallback_from_" + startedVideo.decoder();
                            hardwareDecode = false;
                            MediaEngine.configureVideoOutput(g, w, h, shape, screenId);
                            runRollingVideo(g);
                        }
                    }
                }
            } catch (Throwable ex) {
                if (!closed.get()) {
                    failedAt = System.currentTimeMillis();
                    if (network.online()) {
                        McvAddonClient.requestOnlineRefresh(screenId, mediaKey);
                    }
                    MediaEngine.diag(screenId, network.online() ? "url_failed" : "failed", ex.toString());
                    MediaEngine.LOGGER.error("[MCV-Addon] decoder failed key={} kind={}", key, kind, ex);
                }
            } finally {
                if (window != null) {
                    window.close();
                }
                try {
                    if (g != null) {
                        g.close();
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

        double videoPresentationTime() {
            return targetTime();
        }

        private double continuousVideoTime(RollingVideoBuffer queue) {
            return targetTime();
        }
    }
}
