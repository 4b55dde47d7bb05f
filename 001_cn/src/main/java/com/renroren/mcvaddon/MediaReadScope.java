package com.renroren.mcvaddon;

import java.io.InterruptedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The media read that runs on this thread: the flag that cancels it (its session closed), whether it is still
 * opening, and the deadline of a decoder probe. Reads check it between blocks so a closed screen stops reading.
 */
public final class MediaReadScope {
    private static final class Scope {
        final AtomicBoolean closed;
        volatile boolean opening = true;
        volatile long probeDeadline;

        Scope(AtomicBoolean closed) { this.closed = closed; }
    }

    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private MediaReadScope() {}

    public static void enter(AtomicBoolean closed) { CURRENT.set(new Scope(closed)); }

    public static void leave() { CURRENT.remove(); }

    public static void endOpening() {
        Scope scope = CURRENT.get();
        if (scope != null) scope.opening = false;
    }

    /** Bounds the next decoder probe on this thread to {@code millis}; reads past it fail. */
    public static void beginProbe(long bytes, long millis) {
        Scope scope = CURRENT.get();
        if (scope != null) scope.probeDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
    }

    public static void endProbe() {
        Scope scope = CURRENT.get();
        if (scope != null) scope.probeDeadline = 0L;
    }

    public static void check() throws InterruptedIOException {
        Scope scope = CURRENT.get();
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("media read interrupted");
        if (scope == null) return;
        if (scope.closed.get()) throw new InterruptedIOException("media session closed");
        if (scope.probeDeadline != 0L && System.nanoTime() > scope.probeDeadline)
            throw new InterruptedIOException("decoder probe deadline");
    }

    /** True once the read on this thread is no longer wanted. */
    public static BooleanSupplier cancellation() {
        Scope scope = CURRENT.get();
        if (scope == null) return Thread.currentThread()::isInterrupted;
        return scope.closed::get;
    }

    /** Waits for a transfer in short slices so that a cancelled read stops waiting. */
    public static byte[] await(CompletableFuture<byte[]> future, long timeout, TimeUnit unit)
            throws InterruptedIOException, TimeoutException, ExecutionException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            check();
            long left = deadline - System.nanoTime();
            if (left <= 0L) throw new TimeoutException("media read deadline");
            try {
                return future.get(Math.min(left, TimeUnit.MILLISECONDS.toNanos(50L)), TimeUnit.NANOSECONDS);
            } catch (TimeoutException slice) {
                // next slice
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("media read interrupted");
            }
        }
    }
}
