package com.renroren.mcvaddon;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleSupplier;
import javax.sound.sampled.AudioFormat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;
import net.minecraft.client.sounds.SoundManager;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.SOFTSourceLatency;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("MCV-Addon");

    private record StereoGain(float left, float right) {}

    private static final class MinecraftPcmSink implements AutoCloseable {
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
            this.format = new AudioFormat((float) rate, 16, 2, true, false);
            this.handle = handle;
            streamChunkBytes = Math.max(
                    1024,
                    rate * 4 / 50
            ) / 4 * 4;
            this.timeline = new PcmTimeline(rate, 2.0);
        }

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

        double outputLeadSeconds() {
            return deviceLatencySeconds
                    + streamChunkBytes * 4.0 / (format.getSampleRate() * 4.0);
        }

        private static int sourceOf(Channel channel) throws Exception {
            for (Field f : Channel.class.getDeclaredFields()) {
                if (f.getType() == int.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())
                        && java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    return f.getInt(channel);
                }
            }
            throw new IllegalStateException("OpenAL source field missing");
        }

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

        void flush() {
            clearSoftware();
            lastOutputPtsSeconds = Double.NaN;
            lastOutputObservedAt = 0;
            resetDevice.set(true);
        }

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
            lastOutputPtsSeconds = Math.max(
                    0.0D,
                    timeline.outputStartSeconds() - queuedDeviceSeconds - deviceLatencySeconds
            );
            lastOutputObservedAt = System.currentTimeMillis();
            queuedBytes.set(timeline.queuedBytes());
            out.flip();
            return PcmOutputControls.apply(out, mcvOutputSpatial);
        }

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

    private static String sanitize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
    }

    private static String str(JsonObject j, String k, String d) {
        try {
            return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : d;
        } catch (Exception e) {
            return d;
        }
    }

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
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
