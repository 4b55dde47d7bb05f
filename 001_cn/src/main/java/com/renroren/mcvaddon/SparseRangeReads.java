/*
 * Builds one byte range in 32 KiB steps. A cached block of exactly the requested size is copied
 * straight in. Otherwise the run of consecutive missing blocks is fetched from the origin in one
 * call, committed, and then copied in. MediaReadScope.check runs before each step and again before
 * each commit.
 */
package com.renroren.mcvaddon;

import java.io.IOException;

/** Assembles a byte range from cached blocks, fetching only the missing holes from the origin. */
public final class SparseRangeReads {
    @FunctionalInterface public interface Cached { byte[] get(long offset, int length) throws Exception; }
    @FunctionalInterface public interface Origin { byte[] get(long offset, int length) throws Exception; }
    /** Publishes one contiguous origin hole before the next bounded read starts. */
    @FunctionalInterface public interface Commit { void put(long offset, byte[] data) throws Exception; }
    private static final int BLOCK = 32 * 1024;

    private SparseRangeReads() {}

    public static byte[] fill(long offset, int length, Cached cached, Origin origin, Commit commit) throws Exception {
        if (offset < 0 || length <= 0 || length > 557056)
            throw new IllegalArgumentException("sparse origin window");
        // Throws ArithmeticException when the range runs past Long.MAX_VALUE.
        Math.addExact(offset, length);
        byte[] out = new byte[length];
        int pos = 0;
        while (pos < length) {
            MediaReadScope.check();
            int want = Math.min(BLOCK, length - pos);
            byte[] hit = cached.get(offset + pos, want);
            if (hit != null && hit.length == want) {
                System.arraycopy(hit, 0, out, pos, want);
                pos += want;
                continue;
            }
            int end = pos + want;
            // Extends the hole block by block until a fully cached block follows. With block 0
            // cached, blocks 1 and 2 missing and block 3 cached, pos at block 1 gives one origin
            // read covering blocks 1 and 2.
            while (end < length) {
                int next = Math.min(BLOCK, length - end);
                byte[] probe = cached.get(offset + end, next);
                if (probe != null && probe.length == next) break;
                end += next;
            }
            // The whole hole is tried from the cache first. A null or short answer sends it to the
            // origin, whose reply must be exactly end - pos bytes or the read fails with
            // IOException.
            byte[] hole = cached.get(offset + pos, end - pos);
            if (hole == null || hole.length != end - pos) {
                hole = origin.get(offset + pos, end - pos);
                if (hole == null || hole.length != end - pos) throw new IOException("short sparse origin response");
                MediaReadScope.check();
                commit.put(offset + pos, hole);
                MediaTransferEvents.add("origin_hole", offset + pos, hole.length, length);
            }
            System.arraycopy(hole, 0, out, pos, hole.length);
            pos = end;
        }
        return out;
    }
}
