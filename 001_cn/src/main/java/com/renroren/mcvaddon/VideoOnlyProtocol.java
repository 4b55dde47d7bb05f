package com.renroren.mcvaddon;

import com.google.gson.JsonObject;

/** Strips non-video state from server JSON; GIF screens are reset to an empty, stopped screen. */
public final class VideoOnlyProtocol {
    private VideoOnlyProtocol() {
    }

    public static void root(JsonObject root) {
        if (root != null) {
            root.remove("boxes");
        }
    }

    /**
     * Unlike root, screen must not be null. A kind that is not a JSON primitive makes getAsString
     * throw.
     */
    public static void screen(JsonObject screen) {
        screen.remove("layers");
        if (screen.has("kind") && "gif".equalsIgnoreCase(screen.get("kind").getAsString())) {
            screen.addProperty("kind", "none");
            screen.addProperty("source", "");
            screen.addProperty("mediaKey", "");
            screen.addProperty("playing", false);
            screen.addProperty("paused", false);
        }
    }
}
