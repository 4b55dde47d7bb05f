/*
 * Merges concurrent reads of one byte range of a media entry, keyed by hash, offset and length.
 * The first caller creates the Transfer, runs its peer fetch on a virtual thread and keeps it in
 * INFLIGHT until the result completes; later callers only attach. Each attached reader adds a
 * cancellation check, and the transfer aborts only once all of them report cancelled. Worker
 * threads expose the transfer and its progress sink through thread-locals, so code inside a fetch
 * can query urgency, remaining peer budget and cancellation, or request the server fallback.
 */
package com.renroren.mcvaddon;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Shares one in-flight fetch per requested container range.  The peer fetch runs first; the server origin
 * fetch starts when a reader marks the range urgent or asks for a fallback.
 */
public final class MediaGapReads {
    public static final int WINDOW_BYTES = 512 * 1024;
    /**
     * Entries are keyed "hash:entryOffset:expectedBytes" and removed once that transfer's result
     * completes, normally or exceptionally.
     */
    private static final ConcurrentHashMap<String, Transfer> INFLIGHT = new ConcurrentHashMap<>();
    // Range reads block on I/O, so they run on virtual threads.
    private static final ExecutorService IO = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual().name("mcv-container-read-", 0).factory());
    /**
     * Both thread-locals are set only on fetch worker threads during a fetch and cleared in
     * finally.
     */
    private static final ThreadLocal<Progress> PROGRESS = new ThreadLocal<>();
    private static final ThreadLocal<Transfer> CURRENT = new ThreadLocal<>();

    private static final class Transfer {
        final CompletableFuture<byte[]> result = new CompletableFuture<>();
        final CompletableFuture<byte[]> origin = new CompletableFuture<>();
        final AtomicBoolean urgent = new AtomicBoolean();
        /**
         * Ensures the server fetch is submitted at most once per transfer, whether an urgent
         * reader or a fallback call triggers it.
         */
        final AtomicBoolean originStarted = new AtomicBoolean();
        final Fetch server;
        final Progress progress;
        final CopyOnWriteArrayList<BooleanSupplier> readers = new CopyOnWriteArrayList<>();
        /**
         * Fixed at creation, so readers that join later share the remaining budget instead of
         * getting a fresh one.
         */
        final long peerDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                TemporalMediaBuffer.peerBudgetMillis());

        Transfer(Fetch server, Progress progress) {
            this.server = server;
            // Only the first caller's progress sink is kept. It is wrapped so every report checks
            // liveness first, and the next report after all readers cancel throws and ends the
            // fetch.
            this.progress = progress == null ? null : (offset, bytes) -> {
                checkLive();
                progress.accept(offset, bytes);
            };
        }

        void checkLive() throws InterruptedIOException {
            // An empty list never counts as cancelled. Every supplier is evaluated, so one live
            // reader keeps the transfer running.
            if (!readers.isEmpty() && readers.stream().allMatch(BooleanSupplier::getAsBoolean))
                throw new InterruptedIOException("all media readers cancelled");
        }
    }

    @FunctionalInterface public interface Fetch { byte[] get() throws Exception; }
    @FunctionalInterface public interface Progress { void accept(int windowOffset, byte[] bytes) throws Exception; }

    private MediaGapReads() {}

    public static Progress progress() { return PROGRESS.get(); }

    /**
     * Shifts offsets reported by the inner fetch. For example, with offset 4096 a relative 100 is
     * passed on as 4196, and addExact throws instead of wrapping. The outer sink is restored even
     * on failure. With no sink or a zero offset, the fetch runs unchanged.
     */
    public static byte[] withProgressOffset(int offset, Fetch fetch) throws Exception {
        Progress parent = PROGRESS.get();
        if (parent == null || offset == 0) return fetch.get();
        PROGRESS.set((relative, bytes) -> parent.accept(Math.addExact(offset, relative), bytes));
        try { return fetch.get(); } finally { PROGRESS.set(parent); }
    }

    public static boolean isUrgent() {
        Transfer transfer = CURRENT.get();
        return transfer != null && transfer.urgent.get();
    }

    /**
     * Outside a transfer this returns the full configured budget. Inside one it returns what is
     * left until peerDeadline, clamped at zero; for example, an 800 ms budget with 300 ms elapsed
     * gives 500.
     */
    public static long peerBudgetMillis() {
        Transfer transfer = CURRENT.get();
        return transfer == null ? TemporalMediaBuffer.peerBudgetMillis()
                : Math.max(0, TimeUnit.NANOSECONDS.toMillis(transfer.peerDeadline - System.nanoTime()));
    }

    public static void checkCurrent() throws InterruptedIOException {
        Transfer transfer = CURRENT.get();
        if (transfer != null) transfer.checkLive();
        MediaReadScope.check();
    }

    /**
     * The returned supplier reads the reader list on each call, so readers that join later are
     * counted.
     */
    public static BooleanSupplier cancellation() {
        Transfer transfer = CURRENT.get();
        if (transfer != null) return () -> !transfer.readers.isEmpty()
                && transfer.readers.stream().allMatch(BooleanSupplier::getAsBoolean);
        return MediaReadScope.cancellation();
    }

    public static BooleanSupplier urgency() {
        Transfer transfer = CURRENT.get();
        return transfer == null ? () -> false : transfer.urgent::get;
    }

    /**
     * The server bytes are reported once as a whole window at offset 0 and then complete both
     * futures. If the peer already completed result, that later complete has no effect; a failure
     * fails both futures the same way.
     */
    private static void startOrigin(Transfer transfer) {
        if (transfer.server == null || !transfer.originStarted.compareAndSet(false, true)) return;
        IO.submit(() -> {
            try {
                CURRENT.set(transfer);
                transfer.checkLive();
                if (transfer.progress != null) PROGRESS.set(transfer.progress);
                byte[] bytes = transfer.server.get();
                transfer.checkLive();
                if (transfer.progress != null) transfer.progress.accept(0, bytes);
                transfer.origin.complete(bytes);
                transfer.result.complete(bytes);
            } catch (Throwable error) {
                transfer.origin.completeExceptionally(error);
                transfer.result.completeExceptionally(error);
            } finally { PROGRESS.remove(); CURRENT.remove(); }
        });
    }

    /** Inside a transfer with a server fetch, waits for the origin read instead of running the given fallback. */
    public static byte[] fallback(Fetch fallback) throws Exception {
        // Outside a transfer, or when no server fetch was supplied, the given fallback runs
        // directly. Otherwise the origin fetch is started (idempotent) and the caller waits up to
        // 15 seconds for its bytes.
        Transfer transfer = CURRENT.get();
        if (transfer == null || transfer.server == null) return fallback.get();
        startOrigin(transfer);
        return MediaReadScope.await(transfer.origin, 15L, TimeUnit.SECONDS);
    }

    private static Transfer start(String hash, long entryOffset, int expectedBytes, Fetch peer, Fetch server,
            Progress progress, boolean urgent) throws InterruptedIOException {
        MediaReadScope.check();
        // A new Transfer is built on every call, and putIfAbsent decides which one is shared.
        String key = hash + ':' + entryOffset + ':' + expectedBytes;
        Transfer owned = new Transfer(server, progress);
        Transfer transfer = INFLIGHT.putIfAbsent(key, owned);
        if (transfer == null) {
            transfer = owned;
            // Only the winner submits the peer task and the cleanup; a joiner just adds its own
            // cancellation check.
            owned.readers.add(MediaReadScope.cancellation());
            if (urgent) owned.urgent.set(true);
            IO.submit(() -> {
                try {
                    CURRENT.set(owned);
                    owned.checkLive();
                    if (owned.progress != null) PROGRESS.set(owned.progress);
                    owned.result.complete(peer.get());
                }
                catch (Throwable error) {
                    // When the origin fetch has already started, a peer failure is dropped and the
                    // origin task is left to complete the result.
                    if (!owned.originStarted.get()) owned.result.completeExceptionally(error);
                }
                finally { CURRENT.remove(); PROGRESS.remove(); }
            });
            // remove(key, owned) drops only this exact transfer, so a newer transfer under the
            // same key survives.
            owned.result.whenComplete((ignored, ignoredError) -> INFLIGHT.remove(key, owned));
        } else {
            transfer.readers.add(MediaReadScope.cancellation());
        }
        // Any urgent caller, first or joining, marks the transfer urgent and starts the origin
        // fetch.
        if (urgent) { transfer.urgent.set(true); startOrigin(transfer); }
        return transfer;
    }

    public static byte[] read(String hash, long entryOffset, int expectedBytes, Fetch fetch) throws Exception {
        // A plain read has no server fetch, no progress sink and no urgency; it waits up to 15
        // seconds on the shared result bytes.
        return MediaReadScope.await(start(hash, entryOffset, expectedBytes, fetch, null, null, false).result,
                15L, TimeUnit.SECONDS);
    }

    public static byte[] readProgressive(String hash, long entryOffset, int expectedBytes, Fetch fetch,
            Progress progress, Supplier<byte[]> aligned) throws Exception {
        return readPriority(hash, entryOffset, expectedBytes, fetch, null, progress, aligned, false);
    }

    public static byte[] readPriority(String hash, long entryOffset, int expectedBytes, Fetch fetch, Fetch server,
            Progress progress, Supplier<byte[]> aligned, boolean urgent) throws Exception {
        // aligned is the caller's view of its own cache. It is polled between 20 ms waits, so
        // bytes written through progress reports can return before the transfer finishes, within
        // an overall 15-second deadline.
        Transfer transfer = start(hash, entryOffset, expectedBytes, fetch, server, progress, urgent);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15L);
        while (true) {
            MediaReadScope.check();
            byte[] bytes = aligned.get();
            if (bytes != null) return bytes;
            if (System.nanoTime() >= deadline) throw new TimeoutException("container range deadline");
            try {
                MediaReadScope.await(transfer.result, 20, TimeUnit.MILLISECONDS);
                bytes = aligned.get();
                if (bytes != null) return bytes;
                // A completed transfer is expected to have filled the cache; the result bytes are
                // not returned directly.
                throw new IOException("completed container range absent from cache");
            } catch (TimeoutException ignored) {
                // Short wait slice: loop to re-check cancellation and the cache before the deadline.
            } catch (ExecutionException error) {
                MediaReadScope.check();
                // The cache is re-checked once after a failure, so a range that was already stored
                // still succeeds.
                bytes = aligned.get();
                if (bytes != null) return bytes;
                throw error;
            }
        }
    }
}
