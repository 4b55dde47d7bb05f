/*
 * Queues timestamped PCM blocks of 4-byte frames and plays them out against a clock. Frames that
 * are already late are dropped, and gaps are filled with silence. Times are kept as frame numbers
 * (seconds × rate): offer() appends blocks and read() drains them at a cursor. All state access is
 * synchronized on the instance.
 */
package com.renroren.mcvaddon;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public final class PcmTimeline {
    private static final int BYTES_PER_FRAME = 4;
    /**
     * start is the block's first frame number and offset counts bytes already consumed. end() is
     * exclusive.
     */
    private static final class Block {
        final byte[] pcm; final long start; int offset;
        Block(byte[] pcm, long start) { this.pcm = pcm; this.start = start; }
        long first() { return start + offset / BYTES_PER_FRAME; }
        long end() { return start + pcm.length / BYTES_PER_FRAME; }
    }
    private final ArrayDeque<Block> blocks = new ArrayDeque<>();
    /**
     * cursor is the next frame to output and stays Long.MIN_VALUE until anchored. bytes counts
     * unread queued bytes against limit.
     */
    private final int rate, limit; private int bytes; private long cursor = Long.MIN_VALUE, dropped;
    private long lastOfferedEnd = Long.MIN_VALUE, silenceFrames; private double outputStart = Double.NaN;
    public synchronized long silenceFrames() { return silenceFrames; }
    public synchronized double headSeconds() { Block b=blocks.peekFirst(); return b==null?Double.NaN:((double)b.first())/rate; }
    /**
     * limit caps the queue at 3 seconds or less: rate 48000 with maxSeconds 10 gives 576000 bytes.
     */
    public PcmTimeline(int rate, double maxSeconds) {
        if (rate <= 0 || rate > 384_000 || !Double.isFinite(maxSeconds) || maxSeconds <= 0) throw new IllegalArgumentException("PCM limits");
        this.rate = rate; limit = (int) Math.ceil(rate * Math.min(3.0, maxSeconds)) * BYTES_PER_FRAME;
    }
    /**
     * Empty input is accepted as a no-op. It returns false for a bad pts, partial frames, or a
     * block that would overflow limit. At 48000 Hz the snap tolerance is 1680 frames.
     */
    public synchronized boolean offer(byte[] pcm, double pts) {
        if (pcm == null || pcm.length == 0) return true;
        if (!Double.isFinite(pts) || pts < 0 || pcm.length % BYTES_PER_FRAME != 0 || pcm.length > limit) return false;
        if (bytes + pcm.length > limit) return false;
        long start = Math.round(pts * rate), frames = pcm.length / BYTES_PER_FRAME;
        if (lastOfferedEnd != Long.MIN_VALUE && Math.abs(start - lastOfferedEnd) <= Math.round(rate * 0.035))
            start = lastOfferedEnd; // small timestamp jitter snaps onto the previous block's end
        blocks.add(new Block(pcm, start)); bytes += pcm.length;
        lastOfferedEnd = start + frames; return true;
    }
    public synchronized int queuedBytes() { return bytes; }
    public synchronized long droppedFrames() { return dropped; }
    public synchronized double tailSeconds() { Block b=blocks.peekLast(); return b==null?Double.NaN:((double)b.end())/rate; }
    public synchronized double outputStartSeconds() { return outputStart; }
    /**
     * The dropped and silenceFrames totals are not reset here.
     */
    public synchronized void clear() {
        blocks.clear(); bytes = 0; cursor = Long.MIN_VALUE; lastOfferedEnd = Long.MIN_VALUE; outputStart = Double.NaN;
    }
    /**
     * Fills only whole frames of out. A non-finite clock keeps the cursor, or anchors to the head
     * block (or frame 0) when the cursor is unset. A clock behind the cursor never pulls it back.
     * At 48000 Hz the jump threshold is 8640 frames.
     */
    public synchronized void read(ByteBuffer out, int wanted, double clockSeconds) {
        int frames = Math.min(out.remaining(), wanted) / BYTES_PER_FRAME;
        long clock = Double.isFinite(clockSeconds) ? Math.round(Math.max(0, clockSeconds) * rate) : cursor;
        if (clock == Long.MIN_VALUE) {
            Block first = blocks.peek(); clock = first == null ? 0 : first.first();
        }
        // Re-anchor only when unset or when the clock runs more than 180 ms ahead of the cursor.
        if (cursor == Long.MIN_VALUE || clock - cursor > Math.round(rate * 0.180)) cursor = clock;
        outputStart = (double) cursor / rate;
        while (frames > 0) {
            var b = blocks.peek(); if (b == null) { silenceFrames += frames; for (int i=0,n=frames*BYTES_PER_FRAME;i++<n;) out.put((byte)0); cursor+=frames; break; }
            // Late data is discarded and counted in dropped: whole blocks that end at or before
            // the cursor, or the late front of a block.
            if (b.end() <= cursor) { int n=b.pcm.length-b.offset; bytes-=n; dropped+=n/BYTES_PER_FRAME; blocks.remove(); continue; }
            if (b.first() < cursor) { int n=(int)(cursor-b.first())*BYTES_PER_FRAME; b.offset+=n; bytes-=n; dropped+=n/BYTES_PER_FRAME; }
            long gap = b.first() - cursor;
            if (gap > 0) { int n=(int)Math.min(frames,gap); silenceFrames+=n; for(int i=0,c=n*BYTES_PER_FRAME;i++<c;) out.put((byte)0); cursor+=n; frames-=n; continue; }
            int n = Math.min(frames, (b.pcm.length-b.offset)/BYTES_PER_FRAME);
            out.put(b.pcm, b.offset, n*BYTES_PER_FRAME); b.offset+=n*BYTES_PER_FRAME; bytes-=n*BYTES_PER_FRAME; cursor+=n; frames-=n;
            if (b.offset == b.pcm.length) blocks.remove();
        }
    }
}
