package com.renroren.mcvaddon;

import java.io.InputStream;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/** A grabber for on-demand media: from the byte cache's stream, or an online URL that FFmpeg opens itself. */
public final class OnlineVodFrameGrabber extends FFmpegFrameGrabber {
    public OnlineVodFrameGrabber(InputStream in, int maximumSize) {
        super(in, maximumSize);
    }

    public OnlineVodFrameGrabber(String source) {
        super(source);
    }

    /** FFmpeg may open an HTTP(S) URL directly only for an online source; the server's own media goes through the cache. */
    public static boolean allowsDirectInput(String source, boolean online, boolean cacheable) {
        // Only an online source with an http or https URL qualifies; null and other schemes give
        // false.
        return online && source != null && (source.startsWith("http://") || source.startsWith("https://"));
    }
}
