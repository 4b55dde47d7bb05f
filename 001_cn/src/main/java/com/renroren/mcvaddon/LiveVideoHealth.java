package com.renroren.mcvaddon;

/**
 * Tracks how long live video has gone without a new picture and reports when
 * it should be recovered because the clock has moved on regardless.
 */
public final class LiveVideoHealth {
    private long lastImageNs;
    private boolean active;

    public LiveVideoHealth(long nowNs) { lastImageNs = nowNs; }

    public void picture(long nowNs) { lastImageNs = nowNs; }

    public void reset(long nowNs) { this.lastImageNs = nowNs; active = false; }

    public long silenceMillis(long nowNs) {
        // Converts nanoseconds to milliseconds, never below 0.
        return Math.max(0, (nowNs - lastImageNs) / 1_000_000L);
    }

    /**
     * The first call while playing live only arms the timer. Recovery then needs no pending work,
     * 3.5 s without a picture, and the wall clock at least 2 s ahead of the clock.
     */
    public boolean shouldRecover(long nowNs, boolean playing, boolean live, int pending,
                                 double clockSeconds, double wallClockSeconds) {
        if (!playing || !live) { active = false; lastImageNs = nowNs; return false; }
        if (!active) { active = true; lastImageNs = nowNs; return false; }
        return pending == 0
                && silenceMillis(nowNs) >= 3500L
                && Double.isFinite(wallClockSeconds) && Double.isFinite(clockSeconds)
                && wallClockSeconds - clockSeconds >= 2.0;
    }
}
