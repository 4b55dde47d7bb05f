/*
 * Turns screen states in a sync message into transfer events, emitting one only when a screen's
 * playing, paused and pause-reason combination changes. LAST holds the last state string per
 * screen id, such as "true:false:unknown". The first state seen for an id always emits.
 */
package com.renroren.mcvaddon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.ConcurrentHashMap;

public final class PlaybackControlEvents {
    private static final ConcurrentHashMap<String, String> LAST = new ConcurrentHashMap<>();
    private PlaybackControlEvents() {}

    public static void observe(JsonObject sync) {
        // A malformed value throws and silently ends processing of the remaining screens; screens
        // already handled keep their updates.
        try {
            if (!sync.has("screens") || !sync.get("screens").isJsonArray()) return;
            int seen = 0;
            for (JsonElement value : sync.getAsJsonArray("screens")) {
                // Only the first 32 array entries are examined, and non-object entries count
                // toward that limit.
                if (++seen > 32) break;
                if (!value.isJsonObject()) continue;
                JsonObject screen = value.getAsJsonObject();
                if (!screen.has("id") || !screen.has("playing") || !screen.has("paused")) continue;
                String id = screen.get("id").getAsString();
                if (!id.matches("[a-zA-Z0-9_-]{1,80}")) continue;
                String reason = screen.has("pauseReason")
                        ? screen.get("pauseReason").getAsString() : "unknown";
                if (!reason.matches("[a-z_]{1,32}")) reason = "unknown";
                String state = screen.get("playing").getAsBoolean() + ":"
                        + screen.get("paused").getAsBoolean() + ":" + reason;
                String previous = LAST.put(id, state);
                if (state.equals(previous)) continue;
                // time is given in seconds and recorded as non-negative milliseconds.
                long at = screen.has("time")
                        ? Math.max(0, Math.round(screen.get("time").getAsDouble() * 1000.0)) : 0;
                MediaTransferEvents.add(screen.get("paused").getAsBoolean()
                        ? "pause_" + reason : "play_control", at, 0, 0);
            }
            // Past 64 ids the map is emptied, so each screen's next state emits again.
            if (LAST.size() > 64) LAST.clear();
        } catch (RuntimeException ignored) {}
    }
}
