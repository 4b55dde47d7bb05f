/*
 * Gives a smoothed playback position in seconds from a source position, a playing flag and a
 * nanosecond clock, all sampled on every call. On the first call, while paused, and whenever
 * playing toggles, it takes the source value directly. While playing it predicts the position from
 * elapsed time and moves toward the source at a limited rate. It jumps to the source when the
 * error exceeds 2 s, or when an error above 0.2 s in one direction lasts over 1.5 s.
 */
package com.renroren.mcvaddon;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

/**
 * Smoothed live position clock. While playing it advances with elapsed time
 * and is nudged toward the source position; a large error, or a drift that
 * persists too long, makes it jump straight to the source.
 */
public final class LiveClock implements DoubleSupplier {
    private final DoubleSupplier source;
    private final BooleanSupplier playing;
    private final LongSupplier nanos;
    private boolean initialized, active;
    private long sampledAt;
    private double position;
    private long driftSince;
    private int driftDirection;

    public LiveClock(DoubleSupplier source, BooleanSupplier playing) {
        this(source, playing, System::nanoTime);
    }

    public LiveClock(DoubleSupplier source, BooleanSupplier playing, LongSupplier nanos) {
        this.source = source; this.playing = playing; this.nanos = nanos;
    }

    @Override
    public synchronized double getAsDouble() {
        long now = nanos.getAsLong();
        double sample = source.getAsDouble();
        boolean isPlaying = playing.getAsBoolean();
        // A non-finite or negative sample is replaced by the last position, or by 0 before the
        // first call.
        if (!Double.isFinite(sample) || sample < 0) sample = initialized ? position : 0;
        if (!initialized || isPlaying != active || !isPlaying) {
            position = sample;
            initialized = true;
            driftSince = 0;
            driftDirection = 0;
        } else {
            // Example: position 10.0, 0.5 s elapsed and a sample of 10.6 give a prediction of 10.5
            // and an error of 0.1. The correction is capped at 0.015, so the result is 10.515.
            double elapsed = Math.max(0, (now - sampledAt) / 1_000_000_000.0);
            double predicted = position + elapsed;
            double error = sample - predicted;
            int direction = error > 0 ? 1 : -1;
            if (Math.abs(error) > 0.2) {
                if (driftSince == 0 || driftDirection != direction) {
                    driftSince = now;
                    driftDirection = direction;
                }
            } else {
                driftSince = 0;
                driftDirection = 0;
            }
            if (Math.abs(error) > 2.0 || (driftSince != 0 && now - driftSince > 1_500_000_000L)) {
                position = sample;
                driftSince = 0;
                driftDirection = 0;
            } else {
                // Correct by at most 3% of the elapsed time and never move backwards.
                double maxCorrection = elapsed * 0.03;
                position = Math.max(position,
                        predicted + Math.copySign(Math.min(Math.abs(error), maxCorrection), error));
            }
        }
        active = isPlaying;
        sampledAt = now;
        return position;
    }
}
