package com.renroren.mcvaddon;

import com.google.gson.JsonObject;

/** Moves a playing screen's media time on by the time its sync packet took to arrive ({@code serverTimeMs}). */
public final class AudioPacketClock {
    private AudioPacketClock() {}

    /**
     * Edits j in place. Example: time 10.0 sent 300 ms ago becomes 10.3, and serverTimeMs becomes
     * now, so a repeat call with the same now sees a transit of 0 and adds nothing.
     */
    public static void correct(Object screen, JsonObject j, long now) {
        if (j == null || !j.has("serverTimeMs") || !j.has("time")) return;
        boolean playing = j.has("playing") && j.get("playing").getAsBoolean();
        boolean paused = j.has("paused") && j.get("paused").getAsBoolean();
        long transit = now - j.get("serverTimeMs").getAsLong();
        // Only a plausible transit counts; clocks of different machines may disagree.
        if (!playing || paused || transit <= 0L || transit > 2_000L) return;
        j.addProperty("time", j.get("time").getAsDouble() + transit / 1000.0);
        j.addProperty("serverTimeMs", now);
    }
}
