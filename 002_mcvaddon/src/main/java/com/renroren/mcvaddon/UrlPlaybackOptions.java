package com.renroren.mcvaddon;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * How a screen's media URL is read: an online source (a URL the server names, {@code "source":"url"}) or the
 * server's own media, whether an online source may go through the byte cache, and the HTTP headers to send.
 * Equal by value, so that a repeated sync keeps its session.
 */
public final class UrlPlaybackOptions {
    public static final UrlPlaybackOptions NONE = new UrlPlaybackOptions(false, false, Map.of());

    private final boolean online;
    private final boolean cacheable;
    private final Map<String, String> headers;
    /**
     * Not part of equals or hashCode, so options that differ only here are still equal.
     */
    volatile List<String> mcvLiveSources;

    private UrlPlaybackOptions(boolean online, boolean cacheable, Map<String, String> headers) {
        this.online = online;
        this.cacheable = cacheable;
        this.headers = headers;
    }

    /** Reads {@code source}, {@code cacheable} and {@code headers} (for audio {@code audioHeaders} first). */
    public static UrlPlaybackOptions from(JsonObject j, boolean audio) {
        if (j == null) return NONE;
        boolean online = j.has("source") && "url".equals(j.get("source").getAsString());
        boolean cacheable = j.has("cacheable") && j.get("cacheable").getAsBoolean();
        // If audioHeaders is present but not an object, no headers are read at all; there is no
        // fallback to headers.
        String field = audio && j.has("audioHeaders") ? "audioHeaders" : "headers";
        Map<String, String> headers = new LinkedHashMap<>();
        if (j.has(field) && j.get(field).isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject(field).entrySet()) {
                // A non-primitive value becomes an empty string, and the header is still kept.
                String name = e.getKey(), value = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
                // A header may not carry a line break into the request.
                if (name.matches("[A-Za-z0-9-]{1,64}") && value.length() <= 4096 && value.indexOf('\r') < 0 && value.indexOf('\n') < 0)
                    headers.put(name, value);
            }
        }
        // NONE skips the live-source read below.
        if (!online && !cacheable && headers.isEmpty()) return NONE;
        // Map.copyOf gives an immutable map with unspecified iteration order, so the header lines
        // built in apply may come in any order.
        UrlPlaybackOptions options = new UrlPlaybackOptions(online, cacheable, Map.copyOf(headers));
        // Any failure here is swallowed; the options are returned without backups.
        try {
            LivePlayback.sourceOptions(options, j); // a live source's backups (liveSources), read by LivePlayback.openLive
        } catch (Exception ignored) {
        }
        return options;
    }

    public boolean online() { return online; }

    public boolean cacheable() { return cacheable; }

    public Map<String, String> headers() { return headers; }

    /** Hands the headers to FFmpeg's HTTP input. */
    public void apply(FFmpegFrameGrabber grabber, String source) {
        // Headers are applied only to http and https sources.
        if (headers.isEmpty() || source == null || !(source.startsWith("http://") || source.startsWith("https://"))) return;
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // User-Agent, matched in any case, goes to FFmpeg's own option; the rest become
            // CRLF-ended lines, e.g. Referer x gives "Referer: x\r\n".
            if (e.getKey().equalsIgnoreCase("User-Agent")) grabber.setOption("user_agent", e.getValue());
            else lines.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        if (!lines.isEmpty()) grabber.setOption("headers", lines.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UrlPlaybackOptions other && online == other.online && cacheable == other.cacheable
                && headers.equals(other.headers);
    }

    @Override
    public int hashCode() { return Objects.hash(online, cacheable, headers); }
}
