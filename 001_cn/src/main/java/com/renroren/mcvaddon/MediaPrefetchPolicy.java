package com.renroren.mcvaddon;

/** Prefetch sizing: a single block for tcp or when the flag is set, otherwise eight. */
public final class MediaPrefetchPolicy {
    private MediaPrefetchPolicy() {}

    public static int blocks(String protocol, boolean fragmentedMp4) {
        // The result is always 1 or 8.
        return "tcp".equals(protocol) || fragmentedMp4 ? 1 : 8;
    }
}
