/*
 * Bounds how long a blocking demux call on a grabber may run, using a deadline, an owner thread
 * and a shared stop flag. For LiveHlsPrefetch.Guarded grabbers a virtual watchdog thread closes
 * the upstream live input once the flag is set, the owner is interrupted or the deadline passes.
 * Other grabbers get an FFmpeg interrupt callback on their format context that answers 1 in the
 * same cases, which makes FFmpeg abort blocking I/O. arm before the operation and disarm after it;
 * close also closes the grabber.
 */
package com.renroren.mcvaddon;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOInterruptCB;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * Renews FFmpeg's blocking-I/O deadline around a single demux operation.
 */
public final class LiveReadDeadline implements AutoCloseable {
    private final AVFormatContext context;
    private final FFmpegFrameGrabber grabber;
    private final AVIOInterruptCB.Callback_Pointer callback;
    private final long budgetNs;
    private final Thread guard;
    /**
     * Long.MAX_VALUE means disarmed, so the deadline never expires.
     */
    private volatile long untilNs = Long.MAX_VALUE;
    private volatile Thread owner;
    private volatile boolean closed;

    public LiveReadDeadline(FFmpegFrameGrabber grabber, AtomicBoolean stopped, long timeoutMs) {
        this.grabber = grabber;
        // At least 100 ms: 50 ms becomes 100 ms.
        this.budgetNs = Math.max(100L, timeoutMs) * 1_000_000L;
        if (grabber instanceof LiveHlsPrefetch.Guarded guardedInput) {
            // Guarded inputs: close only the upstream input once the deadline passes.
            this.context = null;
            this.callback = null;
            // Checks every 25 ms, closes the live input at most once, and ends early when close
            // interrupts it.
            this.guard = Thread.ofVirtual().name("mcv-live-http-deadline").start(() -> {
                while (!closed) {
                    Thread current = owner;
                    try {
                        if (!stopped.get() && (current == null || !current.isInterrupted())
                                && System.nanoTime() < untilNs) {
                            Thread.sleep(25L);
                            continue;
                        }
                        guardedInput.liveInput().close();
                        return;
                    } catch (InterruptedException ignored) { return; }
                }
            });
            return;
        }
        this.guard = null;
        this.context = grabber.getFormatContext();
        // With no format context neither mechanism is installed; only close has an effect.
        if (context == null || context.isNull()) {
            this.callback = null;
            return;
        }
        this.callback = new AVIOInterruptCB.Callback_Pointer() {
            @Override public int call(Pointer opaque) {
                Thread current = LiveReadDeadline.this.owner;
                // A nonzero return tells FFmpeg to abort the blocking call in progress.
                return stopped.get() || (current != null && current.isInterrupted())
                        || System.nanoTime() >= LiveReadDeadline.this.untilNs ? 1 : 0;
            }
        };
        context.interrupt_callback().callback(callback);
    }

    public void arm() { armNanos(budgetNs); }

    /** Arms with the given deadline, capped at the normal budget. */
    public void arm(long timeoutMs) {
        // Never exceeds the normal budget: with a 5,000 ms budget, arm(20000) still gives 5,000
        // ms.
        long requestedNs = Math.max(100L, timeoutMs) * 1_000_000L;
        armNanos(Math.min(budgetNs, requestedNs));
    }

    private void armNanos(long requestedNs) {
        owner = Thread.currentThread();
        untilNs = System.nanoTime() + requestedNs;
    }

    /**
     * Clears the owner as well, so an interrupt on that thread no longer trips the deadline.
     */
    public void disarm() { untilNs = Long.MAX_VALUE; owner = null; }

    @Override
    public synchronized void close() throws Exception {
        if (closed) return;
        closed = true;
        // The watchdog is interrupted before the grabber is closed.
        if (guard != null) { guard.interrupt(); grabber.close(); return; }
        if (callback == null) { grabber.close(); return; }
        // Close the owned grabber first, then release the callback.
        grabber.close();
        callback.close();
    }
}
