/*
 * Converts tick and render timestamps into recovery durations. observe returns how long a
 * background interruption lasted once it ends, if that was at least 750 ms. rendered returns a
 * frame gap of at least 2.5 seconds. A recovery from either path stamps lastRecoveryAt.
 */
package com.renroren.mcvaddon;

/**
 * Tracks background interruptions and long render gaps that playback has to
 * recover from.
 */
public final class PlaybackFocusState {
    private static volatile boolean background;
    private static long lastRenderAt;
    private static long lastRecoveryAt, interruptedAt;

    private PlaybackFocusState() {
    }

    public static boolean background() {
        return background;
    }

    public static void reset() {
        background = false;
        lastRenderAt = lastRecoveryAt = interruptedAt = 0L;
    }

    public static long observe(boolean interrupted, long now) {
        background = interrupted;
        if (interrupted) {
            if (interruptedAt == 0L) interruptedAt = now;
            return 0L;
        }
        if (interruptedAt == 0L) return 0L;
        long paused = Math.max(0L, now - interruptedAt);
        interruptedAt = 0L;
        if (paused < 750L) return 0L;
        lastRecoveryAt = now;
        return paused;
    }

    public static long rendered(long now) {
        // The first render after reset has no previous stamp, so it yields a gap of 0.
        long gap = lastRenderAt == 0L ? 0L : Math.max(0L, now - lastRenderAt);
        lastRenderAt = now;
        if (background || gap < 2_500L) return 0L;
        if (lastRecoveryAt != 0L && now - lastRecoveryAt < 2_500L) return 0L;
        lastRecoveryAt = now;
        return gap;
    }
}
