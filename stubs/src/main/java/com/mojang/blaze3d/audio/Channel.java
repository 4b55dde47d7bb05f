// Stand-in for Blaze3D's audio Channel. OpenAL is a device: this plain channel has no AL source (id 0) and takes the
// PCM buffers it is given at the stream's real-time rate while playing, keeping them (host side: played()).
package com.mojang.blaze3d.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.sounds.AudioStream;

public class Channel {
    /** Host side: every channel the library made. */
    public static final List<Channel> ALL = new CopyOnWriteArrayList<>();
    private final int source;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private AudioStream stream;
    private boolean playing, stopped;
    private float volume = 1f;
    private long playedSince, bytesSince;

    Channel(int source) {
        this.source = source;
        ALL.add(this);
    }

    /**
     * setRelative, disableAttenuation and setLooping do nothing in this stub; the game's set the
     * matching OpenAL source properties.
     */
    public void setRelative(boolean relative) {
    }

    public void disableAttenuation() {
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setLooping(boolean looping) {
    }

    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
        bytesSince = 0;
        playedSince = System.nanoTime();
    }

    public void updateStream() {
        if (stream == null || !playing) return;
        float rate = stream.getFormat().getSampleRate() * stream.getFormat().getFrameSize();
        long due = (long) ((System.nanoTime() - playedSince) / 1e9 * rate) + (long) (rate * 0.05);
        try {
            while (bytesSince < due) {
                ByteBuffer buffer = stream.read((int) Math.min(Integer.MAX_VALUE, due - bytesSince));
                if (buffer == null || !buffer.hasRemaining()) break;
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                synchronized (played) { played.write(bytes, 0, bytes.length); }
                bytesSince += bytes.length;
            }
        } catch (IOException e) {
            stop();
        }
    }

    public boolean playing() {
        return playing;
    }

    public void play() {
        if (playing) return;
        playing = true;
        stopped = false;
        playedSince = System.nanoTime();
        bytesSince = 0;
    }

    public void pause() {
        playing = false;
    }

    public void unpause() {
        play();
    }

    public void stop() {
        playing = false;
        stopped = true;
    }

    public boolean stopped() {
        return stopped;
    }

    /** Host side: the PCM bytes this channel has played. */
    public byte[] played() {
        synchronized (played) { return played.toByteArray(); }
    }
}
