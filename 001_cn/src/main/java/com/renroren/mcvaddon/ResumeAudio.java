/*
 * Invokes a screen's recoverAfterRenderStall with the paused milliseconds through reflection. A
 * null screen is ignored, and a warning is logged when the lookup or call fails.
 */
package com.renroren.mcvaddon;

import java.lang.reflect.Method;

public final class ResumeAudio {
    private ResumeAudio() {
    }

    public static void recover(Object screen, long pausedMs) {
        if (screen == null) return;
        try {
            Method method = screen.getClass().getDeclaredMethod("recoverAfterRenderStall", long.class);
            method.setAccessible(true);
            method.invoke(screen, pausedMs);
        } catch (ReflectiveOperationException error) {
            System.getLogger("MCV-Addon").log(System.Logger.Level.WARNING, "Audio resume failed", error);
        }
    }
}
