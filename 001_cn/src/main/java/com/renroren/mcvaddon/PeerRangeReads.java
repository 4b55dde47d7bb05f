/*
 * Fetches a block-aligned byte range from a peer in 32768-byte parts. Each call uses up to four
 * virtual-thread workers, and a semaphore caps workers across all calls at eight. Each worker
 * retries its part until a time budget expires, and every part is committed as it arrives. The
 * caller gets the assembled bytes only when all parts arrive before the deadline without urgency
 * or cancellation, and null otherwise.
 */
package com.renroren.mcvaddon;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class PeerRangeReads {
    private static final int BLOCK = 32_768;
    private static final Semaphore SLOTS = new Semaphore(8);
    private static final ExecutorService IO = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual().name("mcv-peer-window-", 0).factory());
    private PeerRangeReads() {}

    @FunctionalInterface public interface Fetch { byte[] get(long offset, int length) throws Exception; }
    @FunctionalInterface public interface Commit { void accept(long offset, byte[] data) throws Exception; }

    public static byte[] read(long offset, int length, Fetch fetch, Commit commit) throws Exception {
        // At most 17 parts, or 557056 bytes.
        if (offset < 0 || offset % BLOCK != 0 || length <= 0 || length > 17 * BLOCK)
            throw new IllegalArgumentException("peer window");
        // Ceiling division: length 40000 gives two parts, of 32768 and 7232 bytes.
        byte[][] parts = new byte[(length + BLOCK - 1) / BLOCK][];
        // The shared counter hands each part index to exactly one worker.
        var next = new java.util.concurrent.atomic.AtomicInteger();
        var urgent = MediaGapReads.urgency(); var stopped = MediaGapReads.cancellation();
        long budget = MediaGapReads.peerBudgetMillis();
        if (budget <= 0) return null;
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budget);
        MediaTransferEvents.add("peer_window", offset, length, budget);
        Future<?>[] jobs = new Future<?>[Math.min(4, parts.length)];
        for (int index = 0; index < jobs.length; index++) jobs[index] = IO.submit(() -> {
            // A worker that finds no free slot exits at once. Its parts are then taken by other
            // workers, or stay missing and make the call return null.
            if (!SLOTS.tryAcquire()) return;
            try {
                for (int part; (part = next.getAndIncrement()) < parts.length
                        && !Thread.currentThread().isInterrupted() && !urgent.getAsBoolean()
                        && !stopped.getAsBoolean();) {
                    long start = offset + (long) part * BLOCK;
                    int wanted = Math.min(BLOCK, length - part * BLOCK);
                    while (System.nanoTime() < deadline && !Thread.currentThread().isInterrupted()
                            && !urgent.getAsBoolean() && !stopped.getAsBoolean()) {
                        byte[] data = fetch.get(start, wanted);
                        // A null or wrong-sized answer is retried every 30 ms until the deadline.
                        // A fetch or commit exception ends the worker and leaves its part missing.
                        if (data == null || data.length != wanted) { Thread.sleep(30); continue; }
                        // Nothing is committed once cancellation is seen.
                        if (stopped.getAsBoolean()) return;
                        commit.accept(start, data); parts[part] = data; break;
                    }
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
            } finally { SLOTS.release(); }
        });
        try {
            for (var job : jobs) {
                if (urgent.getAsBoolean() || stopped.getAsBoolean()) return null;
                long wait = deadline - System.nanoTime();
                if (wait <= 0) return null;
                try {
                    // Poll often enough to preempt immediately when demand becomes urgent.
                    job.get(Math.min(wait, TimeUnit.MILLISECONDS.toNanos(25)), TimeUnit.NANOSECONDS);
                } catch (java.util.concurrent.TimeoutException expired) {
                    // Waits until the job finishes, urgency rises, or the deadline passes.
                    while (!job.isDone() && !urgent.getAsBoolean() && System.nanoTime() < deadline)
                        Thread.sleep(5);
                    if (urgent.getAsBoolean() || !job.isDone()) return null;
                    job.get();
                }
            }
            for (var part : parts) if (part == null) return null;
            MediaTransferEvents.add("peer_complete", offset, length,
                    budget - MediaGapReads.peerBudgetMillis());
            byte[] result = new byte[length];
            for (int part = 0; part < parts.length; part++)
                System.arraycopy(parts[part], 0, result, part * BLOCK, parts[part].length);
            return result;
        } finally {
            // Runs on every exit: unfinished workers are interrupted, and any shortfall is logged
            // as peer_partial.
            for (var job : jobs) if (!job.isDone()) job.cancel(true);
            int have = 0; for (var part : parts) if (part != null) have += part.length;
            if (have < length) MediaTransferEvents.add("peer_partial", offset, have, length);
        }
    }
}
