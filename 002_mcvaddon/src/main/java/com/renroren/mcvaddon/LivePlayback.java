/*
 * Adds live-stream playback to screen and player objects that are driven entirely by reflection:
 * fields and methods are looked up by name, cached per class, then read, written and invoked. The
 * options methods store a live flag and a live origin. runVideo waits until that origin is
 * non-negative, then reads one grabber. Picture frames go to a LiveFrameQueue drained by a virtual
 * presenter thread. Audio samples go to a bounded AudioFrames queue drained by a second thread
 * into a PCM sink, whose pause state an AudioGate drives. runAudio is a single-threaded audio-only
 * path that exits early when audio is integrated with the screen. enrich copies Probe counters
 * into diagnostic JSON.
 */
package com.renroren.mcvaddon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.DoubleSupplier;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

public final class LivePlayback {
    private LivePlayback() {}
    public static long nextRevision(long current, boolean unchanged) { return unchanged ? current : current + 1L; }
    /**
     * Per-class cache, computed once per class, of the class's own declared fields (inherited ones
     * are excluded), each made accessible. A name the class does not declare maps to null, so get
     * and set then throw NullPointerException; sourceOptions and openLive catch exactly that.
     */
    private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
        @Override
        protected Map<String, Field> computeValue(Class<?> type) {
            Map<String, Field> out = new HashMap<>();
            for (Field f : type.getDeclaredFields()) { f.setAccessible(true); out.put(f.getName(), f); }
            return out;
        }
    };
    /**
     * Keys are name plus '/' plus parameter count, for example "write/3". Two overloads with the
     * same arity share one key, and the one met later in getDeclaredMethods wins.
     */
    private static final ClassValue<Map<String, Method>> METHODS = new ClassValue<>() {
        @Override protected Map<String, Method> computeValue(Class<?> type) {
            Map<String, Method> out = new HashMap<>();
            for (Method method : type.getDeclaredMethods()) { method.setAccessible(true); out.put(method.getName() + '/' + method.getParameterCount(), method); }
            return out;
        }
    };
    private static Object get(Object target, String name) throws Exception {
        return FIELDS.get(target.getClass()).get(name).get(target);
    }
    private static void set(Object target, String name, Object value) throws Exception {
        FIELDS.get(target.getClass()).get(name).set(target, value);
    }
    /**
     * A Class target selects that class's methods and invokes with a null receiver, so it calls a
     * static method; any other target is an instance call on its runtime class. The number of
     * arguments picks the overload. InvocationTargetException is unwrapped so callers see the
     * callee's own Exception; a thrown Error stays wrapped.
     */
    private static Object call(Object target, String name, Object... arguments) throws Exception {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        try { return METHODS.get(type).get(name + '/' + arguments.length).invoke(target instanceof Class<?> ? null : target, arguments); }
        catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof Exception e) throw e;
            throw exception;
        }
    }
    /**
     * Screen and player classes are nested, and their enclosing class supplies the static helpers
     * called here (mixSpatialSamples, openGrabber, diag) and the nested PCM sink class.
     */
    private static Class<?> engine(Object screen) { return screen.getClass().getEnclosingClass(); }
    /**
     * A missing value or a non-Boolean value counts as false.
     */
    private static boolean flag(Object target, String name) throws Exception { return Boolean.TRUE.equals(get(target, name)); }

    /**
     * With no "live" key the flag is false. With no "liveOriginUs" key the origin is -1, which
     * keeps runVideo in its origin wait until a later call stores a non-negative value.
     */
    public static void videoOptions(Object screen, JsonObject options) throws Exception {
        if (screen == null) { return; }
        set(screen, "mcvLive", options.has("live") && options.get("live").getAsBoolean());
        set(screen, "mcvLiveOriginUs", options.has("liveOriginUs") ? options.get("liveOriginUs").getAsLong() : -1L);
    }
    /**
     * Integrated mode requires live plus a non-null root on the screen. In that mode runAudio
     * returns without decoding and suppressAudio reports true, so audio comes only from the video
     * path.
     */
    public static void audioOptions(Object screen, Object player, JsonObject options) throws Exception {
        boolean live = options.has("live") && options.get("live").getAsBoolean();
        set(player, "mcvLive", live);
        set(player, "mcvLiveIntegrated", live && get(screen, "root") != null);
        set(player, "mcvLiveOriginUs", options.has("liveOriginUs") ? options.get("liveOriginUs").getAsLong() : -1L);
    }
    /**
     * Any reflection failure, including an undeclared field, reads as not suppressed.
     */
    public static boolean suppressAudio(Object screen) { try { return flag(screen, "mcvLiveIntegrated"); } catch (Exception e) { return false; } }
    /**
     * Pausing and then flushing drops PCM that was queued before the resume. The audio presenter's
     * gate then decides when to unpause. Failures are ignored.
     */
    public static void resumed(Object screen) {
        try {
            Object sink = get(screen, "mcvLiveSink");
            if (sink != null) { call(sink, "pause", true); call(sink, "flush"); }
        } catch (Exception ignored) {}
    }

    /**
     * Accepts only a host ending in one of two domain suffixes whose path contains "/live-bvc/". A
     * malformed URI, a null source or a URI without a host yields false.
     */
    public static boolean isLiveSource(String source) {
        try {
            URI uri = URI.create(source);
            return uri.getHost() != null
                    && (uri.getHost().endsWith(".bilivideo.com") || uri.getHost().endsWith(".bilivideo.cn"))
                    && uri.getPath().contains("/live-bvc/");
        } catch (RuntimeException exception) { return false; }
    }
    /**
     * Acts only when the source is "url", live is true and liveSources is an array. It keeps
     * strings of at most 8192 chars that pass isLiveSource, capped at four; with five valid
     * entries the first four are kept. Non-string elements throw and are skipped.
     */
    public static void sourceOptions(Object network, JsonObject options) throws Exception {
        if (options == null || !options.has("source") || !"url".equals(options.get("source").getAsString())
                || !options.has("live") || !options.get("live").getAsBoolean()
                || !options.has("liveSources") || !options.get("liveSources").isJsonArray()) { return; }
        ArrayList<String> sources = new ArrayList<>();
        for (JsonElement element : options.getAsJsonArray("liveSources")) {
            try {
                String value = element.getAsString();
                if (value.length() <= 8192 && isLiveSource(value) && sources.size() < 4) { sources.add(value); }
            } catch (RuntimeException ignored) {}
        }
        try { set(network, "mcvLiveSources", List.copyOf(sources)); }
        catch (NullPointerException ignored) { /* The target class may not declare this field. */ }
    }

    /**
     * Opens the prefetcher's own source instead of the original URL. It exposes the prefetcher
     * through Guarded so openLive can detect it. release closes the prefetcher even when the
     * superclass release throws.
     */
    private static final class PrefetchedGrabber extends FFmpegFrameGrabber implements LiveHlsPrefetch.Guarded {
        private final LiveHlsPrefetch live;
        PrefetchedGrabber(LiveHlsPrefetch live) { super(live.source()); this.live = live; }
        @Override public LiveHlsPrefetch liveInput() { return live; }
        @Override public void release() throws FFmpegFrameGrabber.Exception {
            try { super.release(); }
            finally { live.close(); }
        }
    }

    /**
     * Builds a grabber with live defaults; network.apply runs after them, so it can override any
     * of them. HLS playlists get the prefetching grabber, with backups from mcvLiveSources (empty
     * if that field is undeclared or null). If prefetch setup throws IOException or LinkageError,
     * the plain FFmpeg network input is used instead.
     */
    public static FFmpegFrameGrabber openLive(String source, Object network) throws Exception {
        Map<String, String> headers = (Map<String, String>)call(network, "headers");
        boolean hls = isLiveSource(source) && URI.create(source).getPath().endsWith(".m3u8");
        FFmpegFrameGrabber grabber = null;
        List<String> backups = List.of();
        try {
            List<String> configured = (List<String>)get(network, "mcvLiveSources");
            if (configured != null) backups = configured;
        } catch (NullPointerException ignored) {}
        if (hls) {
            try { grabber = new PrefetchedGrabber(new LiveHlsPrefetch(source, headers, backups)); }
            catch (IOException | LinkageError exception) { System.err.println("[MCV] Live HLS prefetch unavailable; using native network input"); }
        }
        if (grabber == null) { grabber = new FFmpegFrameGrabber(source); }
        // Starts six segments before the end of the playlist. rw_timeout is in microseconds, so
        // 8000000 is 8 s. The probe is limited to 1 MiB and 1 s of analysis to shorten startup.
        grabber.setOption("live_start_index", "-6");
        grabber.setOption("rw_timeout", "8000000");
        grabber.setOption("probesize", "1048576");
        grabber.setOption("analyzeduration", "1000000");
        grabber.setOption("reconnect", "1");
        grabber.setOption("reconnect_streamed", "1");
        grabber.setOption("reconnect_delay_max", "2");
        // Audio is decoded as interleaved signed 16-bit and pictures as RGBA. err_detect=explode
        // makes decode errors fail rather than produce damaged pictures, and discardcorrupt drops
        // corrupt packets.
        grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
        grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
        grabber.setPixelFormat(avutil.AV_PIX_FMT_RGBA);
        grabber.setVideoOption("err_detect", "explode");
        grabber.setOption("fflags", "+discardcorrupt");
        call(network, "apply", grabber, source);
        // Applied after network.apply so that call cannot turn FFmpeg reconnection back on for the
        // prefetched input. The playlist reload limits are tightened in the same step.
        if (grabber instanceof LiveHlsPrefetch.Guarded) {
            grabber.setOption("reconnect", "0");
            grabber.setOption("reconnect_streamed", "0");
            grabber.setOption("reconnect_on_network_error", "0");
            grabber.setOption("reconnect_on_http_error", "");
            grabber.setOption("max_reload", "2");
            grabber.setOption("m3u8_hold_counters", "3");
        }
        return grabber;
    }

    /**
     * Loads the engine's nested PCM sink class with the screen's class loader, opens it statically
     * at the stream rate, binds the screen's spatial controls, then attaches the playback clock.
     */
    private static Object sink(Object screen, int rate, DoubleSupplier clock) throws Exception {
        Class<?> sinkType = Class.forName(engine(screen).getName() + "$MinecraftPcmSink", true, screen.getClass().getClassLoader());
        Object sink = call(sinkType, "open", rate);
        PcmOutputControls.bind(sink, get(screen, "spatial"));
        call(sink, "setClock", clock);
        return sink;
    }

    /**
     * Hysteresis over the sink's buffered lead, so playback does not stutter on and off around one
     * threshold. The constructor pauses the sink at once.
     */
    private static final class AudioGate {
        private final Object sink;
        private final DoubleSupplier clock;
        private boolean active;
        private boolean primed;
        AudioGate(Object sink, DoubleSupplier clock) throws Exception {
            this.sink = sink; this.clock = clock; call(sink, "pause", true);
        }
        void update(boolean wantedPlaying) throws Exception {
            // A change in the wanted play state flushes queued PCM and requires priming again.
            if (wantedPlaying != active) { active = wantedPlaying; primed = false; call(sink, "flush"); }
            // tail is buffered audio, in seconds, ahead of the clock. With an output lead of 0.05
            // it unprimes below 0.08 and primes at 0.35; a tail of 0.2 keeps whichever state it
            // already had.
            double tail = ((Number)call(sink, "tailSeconds")).doubleValue() - clock.getAsDouble();
            double output = ((Number)call(sink, "outputLeadSeconds")).doubleValue();
            if (!active || !Double.isFinite(tail) || tail < Math.max(0.08, output + 0.03)) primed = false;
            else if (tail >= Math.max(0.35, output + 0.10)) primed = true;
            call(sink, "pause", !active || !primed);
        }
    }

    /**
     * Falls back to the clock when uploadedPts is undeclared or null.
     */
    private static double displayedPts(Object screen, DoubleSupplier clock) {
        try { return ((Number)get(screen,"uploadedPts")).doubleValue(); }
        catch (Exception ignored) { return clock.getAsDouble(); }
    }

    /**
     * Returns false for non-live screens so the caller uses its normal path. Otherwise it runs
     * until closed and returns true, or throws after repeated read failures or a presenter
     * failure.
     */
    public static boolean runVideo(Object screen, FFmpegFrameGrabber input) throws Exception {
        if (!flag(screen, "mcvLive")) return false;
        AtomicBoolean stop = (AtomicBoolean)get(screen, "closed");
        Class<?> engine = engine(screen);
        Object spatial = get(screen, "spatial");
        Object sink = null;
        boolean firstPtsLogged = false;
        DoubleSupplier avClock = clock(screen, "targetTime");
        while (!stop.get() && ((Number)get(screen, "mcvLiveOriginUs")).longValue() < 0L) Thread.sleep(10L);
        if (stop.get()) return true;
        // Microseconds to seconds: an origin of 12_500_000 is 12.5, so a frame stamped 13_000_000
        // gets pts 0.5.
        double origin = ((Number)get(screen, "mcvLiveOriginUs")).longValue() / 1_000_000.0;
        AtomicBoolean finished = new AtomicBoolean();
        AtomicBoolean firstPicture = new AtomicBoolean();
        AtomicReference<Throwable> presenterFailure = new AtomicReference<>();
        double liveQueueSeconds = LiveFrameQueue.readAheadSeconds(input);
        LiveFrameQueue frames = LiveFrameQueue.forPlayback(input, liveQueueSeconds);
        // Published in mcvLiveProbe so enrich can report queue and timing counters while playback
        // runs.
        Probe probe = new Probe(avClock, frames);
        set(screen, "mcvLiveProbe", probe);
        // Before the first picture it polls even when paused, passing true to the queue, so an
        // image can appear at once. Afterwards it polls only while playing and sleeps 3 or 5 ms
        // when idle.
        Thread presenter = Thread.ofVirtual().name("mcv-live-presenter").start(() -> {
            long previousPicture = 0L;
            try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                while (!stop.get() && !finished.get()) {
                    boolean playing = !firstPicture.get() || flag(screen,"wantedPlaying") && !flag(screen,"wantedPaused");
                    Frame frame = playing ? frames.poll(avClock.getAsDouble(), !firstPicture.get()) : null;
                    if (frame == null) { Thread.sleep(playing ? 3 : 5); continue; }
                    // A frame the screen did not accept (a non-TRUE return or a throw) is closed
                    // here; an accepted frame is left open.
                    boolean handed = false; try {
                        set(screen, "bufferComplete", true); set(screen, "localBuffering", false);
                        handed = Boolean.TRUE.equals(call(screen, "presentDecodedVideoFrame", frame, converter));
                        long now = System.nanoTime();
                        // Largest interval between presented pictures, reset each time enrich
                        // reads it.
                        if (previousPicture != 0L) probe.pictureGapMaxMs.accumulateAndGet((now - previousPicture) / 1_000_000L, Math::max);
                        previousPicture = now;
                        firstPicture.set(true);
                    }
                    finally { if (!handed) frame.close(); }
                }
            } catch (InterruptedException expected) { Thread.currentThread().interrupt(); }
            catch (Throwable exception) { presenterFailure.set(exception); }
        });
        // opened is replaced on each reconnect, and the finally block closes whichever grabber is
        // current.
        AudioFrames audio = null; Thread audioPresenter = null; FFmpegFrameGrabber opened = input;
        LiveReadDeadline liveDeadline = new LiveReadDeadline(opened, stop, 8_000L);
        try {
        int rate = opened.getSampleRate();
        int channels = opened.getAudioChannels();
        set(screen, "durationSeconds", 0.0);
        set(screen, "diagnosticSourceFps", Math.max(1.0, opened.getVideoFrameRate()));
        set(screen, "hardwareDecode", false);
        String decoder = opened.getVideoCodecName();
        set(screen, "activeDecoder", decoder == null || decoder.isBlank() ? "live-software" : decoder);
        if (rate > 0 && channels > 0) {
            sink = sink(screen, rate, avClock); set(screen,"mcvLiveSink",sink);
            audio = new AudioFrames(rate); Object audioSink = sink; AudioFrames audioFrames = audio; AudioGate liveGate = new AudioGate(audioSink, avClock);
            // Chunks more than 1.5 s ahead of the clock wait, and chunks more than 0.5 s behind
            // are dropped. With the clock at 10.0, a chunk at 11.6 waits until the clock reaches
            // 10.1, 9.6 is written and 9.4 is skipped. Pausing empties the queue.
            audioPresenter = Thread.ofVirtual().name("mcv-live-audio-presenter").start(() -> {
                try { while (!stop.get() && !finished.get()) {
                    boolean playing = flag(screen, "wantedPlaying") && !flag(screen, "wantedPaused");
                    liveGate.update(playing);
                    if (!playing) { audioFrames.clear(); Thread.sleep(5); continue; }
                    AudioChunk chunk = audioFrames.poll();
                    if (chunk == null) { Thread.sleep(5); continue; }
                    while (!stop.get() && !finished.get() && chunk.pts > avClock.getAsDouble() + 1.5) {
                        Thread.sleep(5); playing = flag(screen, "wantedPlaying") && !flag(screen, "wantedPaused");
                        liveGate.update(playing); if (!playing) break;
                    }
                    if (stop.get() || finished.get()) return;
                    if (playing && !(chunk.pts < avClock.getAsDouble() - 0.5)) {
                        call(audioSink, "write", chunk.pcm, Math.max(0, chunk.pts), stop);
                        liveGate.update(true);
                    }
                }} catch (InterruptedException expected) { Thread.currentThread().interrupt(); }
                catch (Throwable exception) { if (!finished.get() && !stop.get()) presenterFailure.set(exception); }
            });
        }
        // Highest pts read so far for each stream; negative infinity means nothing has been read
        // yet.
        double videoEnd = Double.NEGATIVE_INFINITY, audioEnd = Double.NEGATIVE_INFINITY;
        int reconnectAttempts = 0;
        LiveVideoHealth videoHealth = new LiveVideoHealth(System.nanoTime());
        while (!stop.get()) {
            Throwable failed = presenterFailure.get();
            if (failed != null) throw new IOException("Live presentation failed", failed);
            // Reading throttles while the slower stream is more than liveQueueSeconds ahead of the
            // clock. With a 2 s window, clock 5, video 7.1 and audio 6.8, releasable is 6.8, so
            // reading continues. There is no throttle while paused.
            double releasable = audio == null ? videoEnd : Math.min(videoEnd, audioEnd);
            while (!stop.get() && flag(screen,"wantedPlaying") && !flag(screen,"wantedPaused")
                    && releasable > avClock.getAsDouble() + liveQueueSeconds) {
                Thread.sleep(5L);
            }
            if (stop.get()) break; long startedAt = System.currentTimeMillis();
            Frame frame;
            try {
                probe.videoSilenceMs.set(videoHealth.silenceMillis(System.nanoTime()));
                // When pictures have stopped for too long while playback continues, this forces
                // the reconnect path below.
                if (videoHealth.shouldRecover(System.nanoTime(), flag(screen, "wantedPlaying") && !flag(screen, "wantedPaused"),
                        firstPicture.get(), frames.count(), displayedPts(screen, avClock), avClock.getAsDouble()))
                    throw new IOException("Live video starvation while audio continues");
                // A shorter 2.5 s read deadline applies once a picture has shown and the queue is
                // empty, because the screen would otherwise freeze sooner.
                liveDeadline.arm(firstPicture.get() && frames.count() == 0 ? 2_500L : 8_000L);
                try { frame = opened.grab(); } finally { liveDeadline.disarm(); }
                if (frame == null) throw new IOException("Live stream ended");
            } catch (Exception exception) {
                // A failure during shutdown or interruption ends the loop normally.
                if (stop.get() || Thread.currentThread().isInterrupted()) return true;
                // The fifth consecutive failure without a picture in between propagates.
                if (++reconnectAttempts > 4) throw exception;
                // Keep the last uploaded texture while the input is reopened.
                diagnostic(screen, "live_reconnect", "attempt=" + reconnectAttempts
                        + " retaining_texture=true cause=" + exception.getClass().getSimpleName());
                probe.recoveries.incrementAndGet();
                // The old deadline is closed before the 250 ms pause and the reopen, so it no
                // longer watches that input.
                liveDeadline.close(); Thread.sleep(250L);
                if (stop.get() || Thread.currentThread().isInterrupted()) break;
                opened = openLive(String.valueOf(get(screen,"source")), get(screen,"network"));
                opened.start();
                liveDeadline = new LiveReadDeadline(opened, stop, 8_000L);
                // Queued frames and end marks are dropped, so throttling and presentation restart
                // from the new input.
                videoEnd = audioEnd = Double.NEGATIVE_INFINITY; frames.clear();
                if (audio != null) audio.clear();
                videoHealth.reset(System.nanoTime());
                continue;
            }
            long grabbed = System.currentTimeMillis() - startedAt;
            set(screen, "lastGrabMs", grabbed); probe.grabMaxMs.accumulateAndGet(grabbed, Math::max);
            if (frame != null && frame.image != null) { videoHealth.picture(System.nanoTime()); set(screen,"lastDecodedAtMs",System.currentTimeMillis()); ((AtomicLong)get(screen,"decodedFrames")).incrementAndGet(); }
            // Only picture frames reset the counter, so audio-only progress still allows
            // escalation.
            if (frame.image != null) reconnectAttempts = 0;
            double pts = frame.timestamp / 1_000_000.0 - origin;
            if (frame.image != null) videoEnd = Math.max(videoEnd, pts);
            if (frame.samples != null) audioEnd = Math.max(audioEnd, pts);
            boolean frameActive = flag(screen, "wantedPlaying") && !flag(screen, "wantedPaused");
            // After the first picture, frames read while paused are discarded. Any frame more than
            // 0.5 s behind the clock is discarded.
            if ((!frameActive && firstPicture.get()) || pts < avClock.getAsDouble() - 0.5) continue;
            if (stop.get()) break;
            if (frameActive && frame.samples != null && audio != null) {
                // The engine mixes the samples through the spatial settings into PCM bytes. A
                // negative pts is clamped to 0 before queuing.
                byte[] pcm = (byte[])call(engine, "mixSpatialSamples", frame.samples, channels, spatial);
                audio.offer(pcm, Math.max(0, pts));
            }
            if (frame.image != null) {
                if (!firstPtsLogged) {
                    firstPtsLogged = true; diagnostic(screen,"live_first_pts",Long.toString(frame.timestamp));
                }
                frames.offer(frame, pts);
            }
        }
        return true;
        } finally {
            // The interrupt status is cleared and remembered so the bounded joins can wait.
            // finished stops both presenter loops. The deadline is closed before the grabber. The
            // probe is cleared only if it is still this run's. The interrupt is restored last.
            boolean interrupted = Thread.interrupted(); finished.set(true); presenter.interrupt();
            frames.close(); if (audio != null) audio.close();
            if (audioPresenter != null) audioPresenter.interrupt();
            try { presenter.join(1_000L); } catch (InterruptedException expected) { interrupted = true; }
            if (audioPresenter != null) try { audioPresenter.join(1_000L); } catch (InterruptedException expected) { interrupted = true; }
            try { try { liveDeadline.close(); } finally { opened.close(); } }
            finally { try { if (get(screen, "mcvLiveProbe") == probe) set(screen, "mcvLiveProbe", null); set(screen, "mcvLiveSink", null); if (sink != null) call(sink, "close"); } finally { if (interrupted) Thread.currentThread().interrupt(); } }
        }
    }

    /**
     * The audio-only counterpart of runVideo: the same wait for the origin, the same gate and the
     * same timing window, but the reader thread itself blocks on chunks that are early. It returns
     * false when not live.
     */
    public static boolean runAudio(Object player, String source, String key, long size, AtomicBoolean stop,
            Object network) throws Exception {
        if (!flag(player, "mcvLive")) return false;
        Object sink = null;
        FFmpegFrameGrabber grabber = null;
        LiveReadDeadline liveDeadline = null;
        DoubleSupplier clock = clock(player, "target");
        try {
            while (!stop.get() && ((Number)get(player, "mcvLiveOriginUs")).longValue() < 0L) Thread.sleep(10L);
            if (stop.get() || flag(player, "mcvLiveIntegrated")) return true;
            double origin = ((Number)get(player, "mcvLiveOriginUs")).longValue() / 1_000_000.0;
            grabber = (FFmpegFrameGrabber)call(engine(player), "openGrabber", source, key, size, network);
            // Stereo output is requested before start so the grabber resamples to two channels.
            grabber.setAudioChannels(2);
            grabber.start();
            liveDeadline = new LiveReadDeadline(grabber, stop, 8_000L);
            int rate = grabber.getSampleRate();
            int channels = grabber.getAudioChannels();
            if (rate <= 0 || channels <= 0) throw new IOException("No live audio stream");
            sink = sink(player, rate, clock);
            set(player, "liveSink", sink);
            set(player, "durationSeconds", 0.0);
            AudioGate gate = new AudioGate(sink, clock);
            while (!stop.get()) {
                // Each read is bounded by the deadline's default and checked against the current
                // read scope.
                liveDeadline.arm();
                Frame frame;
                try {
                    frame = grabber.grabSamples();
                    MediaReadScope.check();
                } finally { liveDeadline.disarm(); }
                if (frame == null) throw new IOException("Live audio ended");
                if (frame.samples == null) continue;
                double pts = frame.timestamp / 1_000_000.0 - origin;
                boolean playing = flag(player, "playing") && !flag(player, "paused");
                gate.update(playing);
                if (playing && !(pts < clock.getAsDouble() - 0.5)) {
                    // Chunks more than 1.5 s ahead block reading until the clock catches up or
                    // playback pauses; in that case the chunk is skipped.
                    while (playing && !stop.get() && pts > clock.getAsDouble() + 1.5) {
                        Thread.sleep(5L);
                        playing = flag(player, "playing") && !flag(player, "paused");
                    }
                    if (playing && !stop.get()) {
                        byte[] pcm = (byte[])call(engine(player), "mixSpatialSamples", frame.samples, channels, get(player, "spatial"));
                        call(sink, "write", pcm, Math.max(0.0, pts), stop);
                        gate.update(true);
                    }
                }
            }
        } finally {
            try { if (sink != null) call(sink, "close"); }
            finally {
                try { if (liveDeadline != null) liveDeadline.close(); }
                finally {
                    try { if (grabber != null) grabber.close(); }
                    finally {
                        // Under the player's lock, shared state is cleared only if the player's
                        // current stop token is this run's, so a newer worker's sink and state
                        // survive. Retrying is allowed 3 s later.
                        synchronized (player) {
                            if (get(player, "stop") == stop) {
                                set(player, "liveSink", null);
                                set(player, "workerRunning", false);
                                set(player, "retryAt", System.currentTimeMillis() + 3000L);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The time method and the play-state flags are read on each call, wrapped in LiveClock.
     * "targetTime" selects the wantedPlaying/wantedPaused flags; anything else selects
     * playing/paused. Failures read as 0.0 and not playing.
     */
    private static DoubleSupplier clock(Object screen, String method) {
        boolean target = method.equals("targetTime");
        return new LiveClock(() -> {
            try { return ((Number) call(screen, method)).doubleValue(); }
            catch (Exception ignored) { return 0.0; }
        }, () -> {
            try {
                return flag(screen, target ? "wantedPlaying" : "playing")
                        && !flag(screen, target ? "wantedPaused" : "paused");
            } catch (Exception ignored) { return false; }
        });
    }
    /**
     * Reports through the engine's static diag with the screen id; failures are dropped.
     */
    private static void diagnostic(Object screen, String key, String value) {
        try { call(engine(screen), "diag", String.valueOf(get(screen,"screenId")), key, value); } catch (Exception ignored) {}
    }

    private record AudioChunk(byte[] pcm, double pts) {}
    /**
     * FIFO bounded by total bytes rather than by chunk count. The bound is rate times 48, clamped
     * to [384000, 8 MiB]: 48000 Hz gives 2_304_000, 8000 Hz gives the floor and 200000 Hz gives
     * the cap.
     */
    private static final class AudioFrames implements AutoCloseable {
        private final ArrayDeque<AudioChunk> frames = new ArrayDeque<>(); private final long limit;
        private long bytes; private boolean closed;
        AudioFrames(int rate) { limit = Math.min(8 * 1024 * 1024L, Math.max(384_000L, rate * 4L * 12)); }
        synchronized void offer(byte[] pcm, double pts) throws IOException {
            if (closed) return;
            // Comparing against the remaining room cannot overflow. Offers after close are
            // silently dropped.
            if (pcm.length > limit - bytes) throw new IOException("Live audio fragment exceeds bounded interleave window");
            frames.addLast(new AudioChunk(pcm, pts));
            bytes += pcm.length;
        }
        synchronized AudioChunk poll() {
            AudioChunk chunk = frames.pollFirst(); if (chunk != null) bytes -= chunk.pcm.length; return chunk;
        }
        synchronized void clear() { frames.clear(); bytes = 0; }
        @Override public synchronized void close() { closed = true; clear(); }
    }

    /**
     * grabMaxMs and pictureGapMaxMs are peaks that enrich resets on each read. videoSilenceMs and
     * recoveries are read without reset.
     */
    private static final class Probe {
        final DoubleSupplier clock; final LiveFrameQueue queue;
        final AtomicLong grabMaxMs = new AtomicLong(), pictureGapMaxMs = new AtomicLong();
        final AtomicLong videoSilenceMs = new AtomicLong(), recoveries = new AtomicLong();
        Probe(DoubleSupplier clock, LiveFrameQueue queue) { this.clock = clock; this.queue = queue; }
    }
    /**
     * Mutates each player entry in place and returns the same array. A failure on one entry keeps
     * the properties already added to it and moves on to the next.
     */
    public static JsonArray enrich(JsonArray players, Map<?, ?> screens) {
        for (var element : players) {
            try {
                JsonObject player = element.getAsJsonObject(); player.addProperty("bufferPolicyVersion",2);
                if (player.has("audioPcmStartMs") && player.has("audioPcmEndMs") && player.has("targetMs")) {
                    long start = player.get("audioPcmStartMs").getAsLong(); long end = player.get("audioPcmEndMs").getAsLong(); long target = player.get("targetMs").getAsLong();
                    // Ahead time counts only when the PCM start is non-negative and within 80 ms
                    // past the target, and the end has reached it. Start 900, end 1400, target
                    // 1000 gives 400; start 1100 gives 0.
                    player.addProperty("decodedAudioAheadMs", start >= 0 && start <= target + 80 && end >= target ? Math.max(0, end - target) : 0);
                }
                // The probe is looked up on the screen's root, the object that runVideo runs on.
                Object screen = screens.get(player.get("screen").getAsString()), root = screen == null ? null : get(screen,"root"),
                        probe = root == null ? null : get(root,"mcvLiveProbe");
                if (probe instanceof Probe p) {
                    player.addProperty("liveClockMs", Math.round(p.clock.getAsDouble()*1000));
                    player.addProperty("liveRawClockMs", Math.round(((Number)call(root,"targetTime")).doubleValue()*1000));
                    player.addProperty("liveQueueFrames", p.queue.count()); player.addProperty("liveQueueBytes", p.queue.bytes());
                    player.addProperty("liveGrabMaxMs", p.grabMaxMs.getAndSet(0));
                    player.addProperty("livePictureGapMaxMs", p.pictureGapMaxMs.getAndSet(0));
                    player.addProperty("liveVideoSilenceMs", p.videoSilenceMs.get());
                    player.addProperty("liveVideoRecoveries", p.recoveries.get());
                }
            } catch (Exception ignored) {}
        }
        return players;
    }
}
