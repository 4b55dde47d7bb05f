package com.renroren.mcvaddon;

import java.util.ArrayDeque;

import org.bytedeco.javacv.Frame;

/**
 * Bounded queue of decoded video frames, owned by the queue, ordered by timestamp; the presenter takes the newest
 * frame that is due.
 */
public final class RollingVideoBuffer implements AutoCloseable {
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    private final long limit;
    private long bytes;
    private long dropped;
    private boolean closed;

    public RollingVideoBuffer(long maxBytes) {
        // Floored at 1 so a zero or negative budget still gives a usable limit.
        limit = Math.max(1L, maxBytes);
    }

    private static long size(Frame frame) {
        // Estimated bytes: stride × height × bytes per sample, e.g. stride 7680, height 1080,
        // depth 8 gives 8,294,400. Never below 1.
        return Math.max(1L, Math.abs((long) frame.imageStride) * frame.imageHeight
                * Math.max(1, Math.abs(frame.imageDepth) / 8));
    }

    /** Keeps a copy of a frame the decoder will reuse. */
    public synchronized boolean offer(Frame source) {
        // Size is checked before cloning, so a frame that cannot fit costs no copy. bytes never
        // exceeds limit, so the subtraction cannot go negative.
        if (closed || size(source) > limit - bytes) return false;
        return offerOwned(source.clone());
    }

    /** Takes over a frame; false (the caller keeps it) when the queue is full or closed. */
    public synchronized boolean offerOwned(Frame frame) {
        long requested = size(frame);
        if (closed || requested > limit - bytes) return false;
        frames.addLast(frame);
        bytes += requested;
        return true;
    }

    /** The newest frame due at {@code clock} seconds; older due frames are dropped. Null when none is due. */
    public synchronized Frame pollDue(double clock) {
        Frame selected = null;
        // Timestamps are in microseconds; a frame up to 2 ms ahead of the clock already counts as
        // due.
        while (!frames.isEmpty() && frames.peekFirst().timestamp / 1_000_000.0 <= clock + 0.002) {
            Frame next = frames.removeFirst();
            bytes -= size(next);
            // Only the newest due frame is returned, and the caller then owns it; each older due
            // frame is closed and counted as dropped.
            if (selected != null) {
                selected.close();
                dropped++;
            }
            selected = next;
        }
        return selected;
    }

    /** Timestamp of the last queued frame in seconds, NaN when empty. */
    public synchronized double tailSeconds() {
        return frames.isEmpty() ? Double.NaN : frames.peekLast().timestamp / 1_000_000.0;
    }

    public synchronized boolean hasRoom() {
        // True while any byte is free, yet offer can still refuse a frame larger than the space
        // left.
        return !closed && bytes < limit;
    }

    public synchronized void noteDropped() {
        dropped++;
    }

    public synchronized void clear() {
        while (!frames.isEmpty()) frames.removeFirst().close();
        bytes = 0;
    }

    @Override
    public synchronized void close() {
        // Set before clearing, so no offer can queue a frame after close.
        closed = true;
        clear();
    }
}
