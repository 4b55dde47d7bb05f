package com.renroren.mcvaddon;

/** Video preview hides a map once its texture is ready, or while it is the selected video. */
public final class VideoMapOwnership {
    private VideoMapOwnership() {
    }

    /**
     * A selected video suppresses the map even before its texture is ready.
     */
    public static boolean suppress(boolean enabled, boolean video,
        boolean selected, boolean textureReady) {
        return enabled && (textureReady || video && selected);
    }
}
