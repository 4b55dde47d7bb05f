/*
 * Stores copies of frames in insertion order under both a byte budget and a frame-count cap,
 * stamping each copy with the offered time in microseconds. The public constructor makes a queue
 * that rejects frames when full, while forPlayback makes one that frees room by dropping the frame
 * whose neighbours are closest in time. poll hands the chosen frame to the caller and closes the
 * due frames it skips. State-changing methods synchronise on the instance.
 */
package com.renroren.mcvaddon;

import java.util.ArrayDeque;
import java.util.Iterator;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * Bounded queue of cloned frames ordered by their timestamp.
 */
public final class LiveFrameQueue implements AutoCloseable {
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    /**
     * Byte ceiling, at least 1.
     */
    private final long limit;
    private final int frameLimit;
    private final boolean thinOnPressure;
    private long bytes;
    private boolean closed;

    public LiveFrameQueue(long maxBytes) {
        // 32 frames at most, with no thinning.
        this(maxBytes, 32, false);
    }

    private LiveFrameQueue(long maxBytes, int maxFrames, boolean thinOnPressure) {
        limit = Math.max(1L, maxBytes);
        frameLimit = maxFrames;
        this.thinOnPressure = thinOnPressure;
    }

    public static long playbackBudgetBytes() {
        // Half the maximum heap, clamped to 32–256 MiB: a 4 GiB heap gives 256 MiB, a 48 MiB heap
        // gives 32 MiB.
        return Math.min(256L * 1024L * 1024L,
                Math.max(32L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 2L));
    }

    /** Seconds of read-ahead that fit the playback budget, between 0.65 and 3. */
    public static double readAheadSeconds(FFmpegFrameGrabber grabber) {
        double fps = grabber.getVideoFrameRate();
        if (!Double.isFinite(fps) || fps <= 0) fps = 30.0;
        long width = grabber.getImageWidth(), height = grabber.getImageHeight();
        if (width <= 0 || width > 16_384 || height <= 0 || height > 16_384) return 0.65;
        long rgbaStride = ((width * 4) + 63) & ~63L;
        long frameBytes = rgbaStride * height;
        // 1920x1080 gives a 7,680-byte stride and 8,294,400-byte frames; 256 MiB holds 32 of them,
        // so at 30 fps (32-3)/30 is about 0.97 s.
        long afford = playbackBudgetBytes() / frameBytes;
        // Keep three frames in reserve.
        return Math.max(0.65, Math.min(3.0, (afford - 3) / Math.min(120.0, fps)));
    }

    /** Queue sized for the given read-ahead; thins frames instead of rejecting them when full. */
    public static LiveFrameQueue forPlayback(FFmpegFrameGrabber grabber, double seconds) {
        double fps = grabber.getVideoFrameRate();
        if (!Double.isFinite(fps) || fps <= 0) fps = 30.0;
        // Frames needed for the read-ahead plus 3, clamped to 4..96: 30 fps for 2 s gives 63.
        int frames = Math.max(4, Math.min(96, (int) Math.ceil(Math.min(120.0, fps) * seconds) + 3));
        long width = grabber.getImageWidth(), height = grabber.getImageHeight();
        long requested = 64L * 1024L * 1024L;
        if (width > 0 && width <= 16_384 && height > 0 && height <= 16_384) {
            long stride = ((width * 4) + 63) & ~63L;
            // At least 64 MiB, or the whole frame count at RGBA size, then capped by the playback
            // budget.
            requested = Math.max(requested, frames * stride * height);
        }
        return new LiveFrameQueue(Math.min(playbackBudgetBytes(), requested), frames, true);
    }

    private static long size(Frame frame) {
        // Stride times height times bytes per element, for example 1 for unsigned bytes, and never
        // below 1.
        return Math.max(1L, Math.abs((long) frame.imageStride) * frame.imageHeight
                * Math.max(1, Math.abs(frame.imageDepth) / 8));
    }

    public synchronized boolean offer(Frame source, double seconds) {
        long requested = size(source);
        // A frame larger than the whole budget never fits, even with thinning.
        if (closed || requested > limit) return false;
        // Negative times clamp to 0; 1.5 s becomes 1,500,000 µs.
        long timestamp = (long) (Math.max(0.0, seconds) * 1_000_000.0);
        while (frames.size() >= frameLimit || requested > limit - bytes) {
            if (!thinOnPressure || frames.isEmpty()) return false;
            // Drop the frame whose neighbours lie closest together in time.
            Frame[] current = frames.toArray(Frame[]::new);
            int bestIndex = 0; long bestGap = Long.MAX_VALUE;
            for (int i = 1; i < current.length; i++) {
                long endTime = (i + 1 < current.length)
                        ? current[i + 1].timestamp : timestamp;
                long span = endTime - current[i - 1].timestamp;
                if (span < bestGap) { bestGap = span; bestIndex = i; }
            }
            // ArrayDeque has no positional removal, so the iterator walks to the chosen index.
            Iterator<Frame> iterator = frames.iterator();
            for (int i = 0; i < bestIndex; i++) iterator.next();
            Frame stale = iterator.next(); iterator.remove();
            bytes -= size(stale); stale.close();
        }
        // The queue owns the clone; the caller keeps ownership of source.
        Frame clone = source.clone();
        clone.timestamp = timestamp;
        frames.addLast(clone);
        bytes += requested;
        return true;
    }

    /**
     * Without mustHaveOne, frames up to 2 ms past the target are due: with 1.000, 1.033 and 1.066
     * s queued and target 1.04, the 1.000 frame is closed and 1.033 returned. Null when closed,
     * empty or nothing is due; the caller must close the returned frame.
     */
    public synchronized Frame poll(double targetSeconds, boolean mustHaveOne) {
        if (closed) return null;
        Frame selected = null;
        // With mustHaveOne take the oldest frame; otherwise the newest one that is due.
        while (!frames.isEmpty() && (mustHaveOne ||
                frames.peekFirst().timestamp / 1_000_000.0 <= targetSeconds + 0.002)) {
            Frame next = frames.removeFirst();
            bytes -= size(next);
            if (selected != null) selected.close();
            selected = next;
            if (mustHaveOne) break;
        }
        return selected;
    }

    public synchronized long bytes() { return bytes; }
    public synchronized int count() { return frames.size(); }
    /** Stable capacity ceiling, independent from current contents. */
    public long budgetBytes() { return limit; }

    public synchronized void clear() {
        while (!frames.isEmpty()) frames.removeFirst().close();
        bytes = 0;
    }

    @Override
    public synchronized void close() {
        // Afterwards offer returns false and poll returns null.
        closed = true;
        clear();
    }
}
