package com.renroren.mcvaddon;

import com.google.gson.JsonObject;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.DoubleSupplier;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("MCV-Addon");
    private static final ExecutorService IO = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name(
            "mcv-media-", 0L).factory());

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

        AudioOnly(String id, SpatialAudio spatial) {
            this.id = id;
            this.spatial = spatial == null ? new SpatialAudio() : spatial;
            AudioDeviceRecovery.register(this);
        }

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
            if (active != null && (!play || pause)) active.pause(true);
            if (url.isBlank() || workerRunning || now < retryAt) return;
            AtomicBoolean flag = new AtomicBoolean();
            stop = flag;
            workerRunning = true;
            String key = mediaKey;
            long size = mediaSize;
            UrlPlaybackOptions options = network;
            IO.submit(() -> runAudio(url, key, size, flag, options));
        }

        double controlTarget() {
            return time + (playing && !paused ? Math.max(0, System.currentTimeMillis() - syncAt) / 1000.0 : 0.0);
        }

        double target() {
            DoubleSupplier shared = sharedClock;
            if (shared != null) {
                double value = shared.getAsDouble();
                if (Double.isFinite(value)) return Math.max(0, value);
            }
            return time + (playing && !paused ? Math.max(0, System.currentTimeMillis() - syncAt) / 1000.0 : 0.0);
        }

        void runAudio(String url, String key, long size, AtomicBoolean flag, UrlPlaybackOptions options) {
            if (LivePlayback.runAudio(this, url, key, size, flag, options)) return;
            MediaReadScope.enter(flag);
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
                if (flag.get()) return;
                sink = MinecraftPcmSink.open(rate);
                PcmOutputControls.bind(sink, spatial);
                MinecraftPcmSink active = sink;
                active.setClock(this::target);
                synchronized (this) {
                    if (stop != flag || flag.get()) return;
                    liveSink = active;
                }
                diag(id, "audio_output", "backend=OpenAL clock=media_pts rate=" + rate + " channels=" + channels + " mix=stereo-preserve");
                long seenRevision = -1;
                long lastSeek = 0;
                double decodedEnd = Double.NaN;
                boolean eof = false;
                boolean outputPaused = true;
                while (!flag.get()) {
                    long revision = controlRevision;
                    double expected = target();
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
                    double wantedAhead = Math.max(1.5, Math.min(2.0, prebufferSeconds)) + outputLead;
                    if (ahead >= wantedAhead || eof) {
                        Thread.sleep(5);
                        continue;
                    }
                    if (!inactive && Double.isFinite(decodedEnd) && decodedEnd < expected - 2.0 && System.currentTimeMillis() - lastSeek > 3_000) {
                        active.pause(true);
                        outputPaused = true;
                        active.flush();
                        grabber.setAudioTimestamp((long) (expected * 1_000_000.0));
                        lastSeek = System.currentTimeMillis();
                    }
                    long grabStarted = System.nanoTime();
                    Frame grabbed = grabber.grabSamples();
                    MediaReadScope.check();
                    Frame frame = grabbed;
                    lastGrabMs = Math.max(0L, (System.nanoTime() - grabStarted) / 1_000_000L);
                    if (frame == null) {
                        eof = true;
                        continue;
                    }
                    if (flag.get() || controlRevision != seenRevision || frame.samples == null) continue;
                    byte[] pcm = mixSpatialSamples(frame.samples, channels, spatial);
                    double rawPts = Math.max(0.0, frame.timestamp / 1_000_000.0);
                    double blockSeconds = pcm.length / (rate * 4.0);
                    double pts = rawPts;
                    if (Double.isFinite(decodedEnd) && Math.abs(rawPts - decodedEnd) <= 0.035) {
                        pts = decodedEnd;
                    }
                    decodedEnd = pts + blockSeconds;
                    if (pcm.length == 0 || decodedEnd < target() - 0.1) continue;
                    active.write(pcm, pts, flag);
                    System.currentTimeMillis();
                }
            } catch (Throwable t) {
                if (!flag.get()) {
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
                    if (stop == flag) {
                        workerRunning = false;
                        retryAt = System.currentTimeMillis() + 3_000;
                    }
                }
                MediaReadScope.leave();
            }
        }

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
}
