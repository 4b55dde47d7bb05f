/*
 * Polls the client on each tick and render to decide whether playback stalled, then calls each
 * stored screen's recoverAfterRenderStall with the paused milliseconds. render stores the map of
 * active screens, runs tick to catch focus changes, then feeds the frame gap through
 * PlaybackFocusState. tick resets all state and drops the screens when the server is out of scope
 * or no level is loaded.
 */
package com.renroren.mcvaddon;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Detects focus and render stalls and asks every active screen to recover its
 * playback.
 */
public final class PlaybackResumeMonitor {
    private static Map<?, ?> screens = Map.of();
    /**
     * Looks up the method once per screen class and makes it accessible, so recovery does not
     * repeat getDeclaredMethod on every call.
     */
    private static final ClassValue<Method> RECOVERY = new ClassValue<>() {
        @Override protected Method computeValue(Class<?> type) {
            try {
                Method method = type.getDeclaredMethod("recoverAfterRenderStall", long.class);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    };

    private PlaybackResumeMonitor() {
    }

    public static void render(Map<?, ?> activeScreens) {
        screens = activeScreens;
        tick();
        recover(PlaybackFocusState.rendered(System.currentTimeMillis()));
    }

    private static boolean menuOpen(Minecraft client) {
        try {
            // Tries a screen() accessor first and falls back to a public screen field; if neither
            // exists, no menu counts as open.
            return Minecraft.class.getMethod("screen").invoke(client) != null;
        } catch (ReflectiveOperationException primary) {
            try {
                return Minecraft.class.getField("screen").get(client) != null;
            } catch (ReflectiveOperationException secondary) {
                return false;
            }
        }
    }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        if (!ServerScope.active() || client == null || client.level == null) {
            PlaybackFocusState.reset();
            screens = Map.of();
            return;
        }
        // An open menu or an inactive window counts as a background interruption.
        long paused = PlaybackFocusState.observe(menuOpen(client) || !client.isWindowActive(), System.currentTimeMillis());
        recover(paused);
    }

    private static void recover(long pausedMs) {
        // Zero means nothing to recover, and it is what both PlaybackFocusState paths return for
        // short pauses.
        if (pausedMs == 0L) return;
        for (Object screen : screens.values()) {
            try {
                RECOVERY.get(screen.getClass()).invoke(screen, pausedMs);
            } catch (ReflectiveOperationException error) {
                System.getLogger("MCV-Addon").log(System.Logger.Level.WARNING, "Playback resume failed", error);
            }
        }
    }
}
