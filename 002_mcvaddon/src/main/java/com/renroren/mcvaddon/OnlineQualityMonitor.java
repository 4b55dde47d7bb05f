package com.renroren.mcvaddon;

import java.util.Map;
import java.util.WeakHashMap;

import com.google.gson.JsonObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Notes each change of an online screen's source URL (a quality switch) in the log. */
public final class OnlineQualityMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MCV-Addon");
    /**
     * Keyed weakly by screen, so a screen that is no longer referenced elsewhere loses its entry
     * and keeps no URL alive.
     */
    private static final Map<Object, String> LAST = new WeakHashMap<>();

    private OnlineQualityMonitor() {}

    public static synchronized void tick(Object screen, JsonObject j, long now) {
        if (j == null || !j.has("source") || !"url".equals(j.get("source").getAsString()) || !j.has("url")) return;
        String url = j.get("url").getAsString();
        // The first URL seen for a screen is only recorded; a switch is logged from the second,
        // different URL on.
        String previous = LAST.put(screen, url);
        if (previous != null && !previous.equals(url))
            LOGGER.info("[MCV-Addon] online source switched screen={} at={}", j.has("id") ? j.get("id").getAsString() : "?", now);
    }
}
