package com.renroren.mcvaddon;

import java.lang.reflect.Method;

/** Hands a screen's sound (its URL and the play/pause/time of the sync) to the screen's audio player. */
public final class BackgroundAudio {
    /**
     * The method is looked up once per class and cached. If the lookup throws, nothing is stored
     * and the next get tries again.
     */
    private static final ClassValue<Method> UPDATE = new ClassValue<>() {
        @Override protected Method computeValue(Class<?> type) {
            try {
                Method method = type.getDeclaredMethod("updateSource", String.class, boolean.class, boolean.class,
                        double.class, long.class);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    };

    private BackgroundAudio() {}

    public static void update(Object audio, String url, boolean play, boolean pause, double time, long now, Object screen) {
        if (audio == null) return;
        try {
            UPDATE.get(audio.getClass()).invoke(audio, url, play, pause, time, now);
        } catch (ReflectiveOperationException error) {
            // Unwraps InvocationTargetException so the cause is what the player itself threw.
            throw new IllegalStateException("screen audio update failed", error.getCause() == null ? error : error.getCause());
        }
    }
}
