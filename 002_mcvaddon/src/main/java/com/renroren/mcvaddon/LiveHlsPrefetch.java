package com.renroren.mcvaddon;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A live HLS input for FFmpeg: a loopback proxy that fetches the playlist with the screen's headers (trying the
 * backup sources when the first fails), rewrites its segments to pass through the proxy and fetches the listed
 * segments ahead, so FFmpeg reads them from memory. {@link #close()} ends every read at once.
 */
public final class LiveHlsPrefetch implements AutoCloseable {
    /** A grabber that reads through a prefetch; closing the prefetch interrupts its reads. */
    public interface Guarded {
        LiveHlsPrefetch liveInput();
    }

    /**
     * Only the 12 most recently listed segment URLs stay in the map. Dropping an entry does not
     * cancel its fetch.
     */
    private static final int KEPT_SEGMENTS = 12;
    private final Map<String, String> headers;
    private final List<String> sources = new ArrayList<>();
    private final HttpClient client;
    private final HttpServer server;
    /**
     * Insertion order makes the first key the oldest entry.
     */
    private final Map<String, CompletableFuture<byte[]>> segments = new LinkedHashMap<>();
    private volatile int current;
    private volatile boolean closed;

    public LiveHlsPrefetch(String url, Map<String, String> headers, List<String> backups) throws IOException {
        this.headers = headers == null ? Map.of() : headers;
        sources.add(url);
        if (backups != null) for (String backup : backups) if (!sources.contains(backup)) sources.add(backup);
        client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NORMAL).build();
        // Port 0 lets the system pick a free port. Only loopback is bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", this::serve);
        server.start();
    }

    /** The playlist URL that FFmpeg opens. */
    public String source() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live.m3u8";
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body;
            String path = exchange.getRequestURI().getRawPath();
            try {
                // /live.m3u8 is the root playlist and rotates through the sources. /m/ is a
                // variant playlist named in a master playlist. /s/ waits for the segment's
                // prefetch.
                if (path.equals("/live.m3u8")) body = playlist(null);
                else if (path.startsWith("/m/")) body = playlist(URLDecoder.decode(path.substring(3), StandardCharsets.UTF_8));
                else if (path.startsWith("/s/")) body = segment(URLDecoder.decode(path.substring(3), StandardCharsets.UTF_8)).join();
                else throw new IOException("unknown path");
            } catch (Exception e) {
                // Any failure is answered with an empty body: 410 once closed, otherwise 502.
                exchange.sendResponseHeaders(closed ? 410 : 502, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        }
    }

    private byte[] playlist(String nested) throws IOException, InterruptedException {
        IOException last = null;
        for (int tried = 0; tried < sources.size(); tried++) {
            // Starts at the source that last worked. With 3 sources and current 1, the order is 1,
            // 2, 0.
            String base = nested != null ? nested : sources.get((current + tried) % sources.size());
            try {
                String text = new String(fetch(base), StandardCharsets.UTF_8);
                // Only the root playlist moves current to the source that answered.
                if (nested == null) current = (current + tried) % sources.size();
                return rewrite(URI.create(base), text).getBytes(StandardCharsets.UTF_8);
            } catch (IOException e) {
                last = e;
                // A variant playlist has a single URL, so there is nothing to fall back to.
                if (nested != null) break;
            }
        }
        throw last == null ? new IOException("no live source") : last;
    }

    private String rewrite(URI base, String text) {
        StringBuilder out = new StringBuilder();
        boolean nextIsPlaylist = false;
        for (String line : text.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                // Tag and blank lines are copied unchanged. A STREAM-INF tag marks the next URI
                // line as a playlist; every other URI line is a segment.
                nextIsPlaylist |= trimmed.startsWith("#EXT-X-STREAM-INF");
                out.append(line).append('\n');
                continue;
            }
            // Resolved against the playlist's own URL so that relative entries still fetch
            // correctly through the proxy.
            String absolute = base.resolve(trimmed).toString();
            String encoded = URLEncoder.encode(absolute, StandardCharsets.UTF_8);
            if (nextIsPlaylist) out.append("/m/").append(encoded).append('\n');
            else {
                // Starts the fetch now, before FFmpeg asks for the segment.
                segment(absolute);
                out.append("/s/").append(encoded).append('\n');
            }
            nextIsPlaylist = false;
        }
        return out.toString();
    }

    /**
     * Synchronized so that no entry is added while close cancels and clears the map.
     */
    private synchronized CompletableFuture<byte[]> segment(String url) {
        CompletableFuture<byte[]> known = segments.get(url);
        if (known != null) return known;
        CompletableFuture<byte[]> fetched = CompletableFuture.supplyAsync(() -> {
            try {
                return fetch(url);
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        }, Executors.newVirtualThreadPerTaskExecutor());
        segments.put(url, fetched);
        while (segments.size() > KEPT_SEGMENTS) segments.remove(segments.keySet().iterator().next());
        return fetched;
    }

    private byte[] fetch(String url) throws IOException, InterruptedException {
        // After close, every new fetch fails at once.
        if (closed) throw new IOException("live input closed");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8));
        headers.forEach(request::header);
        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Redirects are already followed by the client, so anything other than 200 here is an
        // error.
        if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " for live input");
        return response.body();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        server.stop(0);
        synchronized (this) {
            // Waiting joins then fail with a cancellation. shutdownNow below aborts the requests
            // still in flight.
            segments.values().forEach(f -> f.cancel(true));
            segments.clear();
        }
        client.shutdownNow();
    }
}
