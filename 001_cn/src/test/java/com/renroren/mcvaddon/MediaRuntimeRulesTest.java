package com.renroren.mcvaddon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The rules the media runtime's start and reads rest on. */
class MediaRuntimeRulesTest {
    @Test
    void theRuntimeTakesOnlyThisPlatformsNativesAndRefusesAPlatformItDoesNotCarry() throws Exception {
        // The cache directory sits under the working directory and is kept between runs.
        Path cache = Files.createDirectories(Path.of("rules-cache"));
        // Only arm64 jars may come back, with no x86_64 natives among them.
        List<String> arm = DependencyStore.prepare(cache, "linux-arm64", message -> {}).stream()
                .map(p -> p.getFileName().toString()).toList();
        assertTrue(arm.stream().anyMatch(n -> n.startsWith("ffmpeg-") && n.endsWith("-linux-arm64.jar")), arm.toString());
        assertTrue(arm.stream().anyMatch(n -> n.startsWith("javacv-")), arm.toString());
        assertTrue(arm.stream().noneMatch(n -> n.contains("x86_64")), arm.toString());
        // A platform the store does not carry is refused with an IOException, not an empty list.
        assertThrows(IOException.class, () -> DependencyStore.prepare(cache, "windows-x86_64", message -> {}));
        // Only the fabric runtime artifact exists; another loader name fails.
        assertThrows(IOException.class, () -> FabricRuntimeArtifact.extract("forge", "26.3", cache));
        assertTrue(Files.size(FabricRuntimeArtifact.extract("fabric", "26.3", cache)) > 0);
    }

    @Test
    void aClosedSessionsReadStopsAndAWaitEndsAtItsDeadline() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // The scope is bound to this thread and left in finally. The check after leave shows that
        // a closed flag no longer affects later reads.
        MediaReadScope.enter(closed);
        try {
            MediaReadScope.check();
            // While open, an unfinished future ends at its deadline with TimeoutException.
            assertThrows(TimeoutException.class, () -> MediaReadScope.await(new CompletableFuture<>(), 60, TimeUnit.MILLISECONDS));
            closed.set(true);
            assertTrue(MediaReadScope.cancellation().getAsBoolean());
            assertThrows(InterruptedIOException.class, MediaReadScope::check);
            // Once closed, the same wait ends with InterruptedIOException instead.
            assertThrows(InterruptedIOException.class, () -> MediaReadScope.await(new CompletableFuture<>(), 5, TimeUnit.SECONDS));
        } finally {
            MediaReadScope.leave();
        }
        MediaReadScope.check();
    }

    @Test
    void theLiveInputFallsBackToABackupAndServesItsSegmentsThroughTheLoopbackProxy() throws Exception {
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Requests for held.ts block until the finally block releases them, so one read is still
        // in flight at close.
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // A cached pool keeps one held request from stalling the others.
        origin.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // held.ts is still being fetched when the input closes
            if (path.equals("/backup/held.ts")) try { held.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            // The backup playlist answers only with X-Live, and the segment only with its query
            // byte for byte. Success therefore shows that headers are forwarded and the encoded
            // query is kept.
            byte[] body = path.equals("/backup/live.m3u8") && "yes".equals(exchange.getRequestHeaders().getFirst("X-Live"))
                    ? "#EXTM3U\n#EXTINF:1.0,\nseg1.ts?sig=a%2Bb\n#EXTINF:1.0,\nheld.ts\n".getBytes()
                    : path.equals("/backup/seg1.ts") && "sig=a%2Bb".equals(exchange.getRequestURI().getRawQuery()) ? "SEGMENT".getBytes() : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        String base = "http://127.0.0.1:" + origin.getAddress().getPort();
        // LiveHlsPrefetch comes from the bundled runtime jar and is reached by reflection through
        // a child loader.
        Path runtime = DependencyStore.bundled("mcv-addon/runtime").getFirst();
        try (URLClassLoader loader = new URLClassLoader(new java.net.URL[] {runtime.toUri().toURL()}, getClass().getClassLoader());
             HttpClient client = HttpClient.newHttpClient()) {
            Class<?> type = loader.loadClass("com.renroren.mcvaddon.LiveHlsPrefetch");
            AutoCloseable live = (AutoCloseable) type.getConstructor(String.class, Map.class, List.class)
                    .newInstance(base + "/primary/live.m3u8", Map.of("X-Live", "yes"), List.of(base + "/backup/live.m3u8"));
            String source = (String) type.getMethod("source").invoke(live);
            assertTrue(source.startsWith("http://127.0.0.1:"), source);
            String playlist = client.send(HttpRequest.newBuilder(URI.create(source)).build(), HttpResponse.BodyHandlers.ofString()).body();
            // Rewritten segment lines start with /s/ and resolve against the proxy's address.
            String segment = playlist.lines().filter(line -> line.startsWith("/s/")).findFirst().orElseThrow();
            URI proxied = URI.create(source).resolve(segment);
            assertEquals("SEGMENT", client.send(HttpRequest.newBuilder(proxied).build(), HttpResponse.BodyHandlers.ofString()).body());
            long closing = System.nanoTime();
            live.close();
            // Closing must not wait for held.ts, which stays blocked for up to 10 s.
            assertTrue(System.nanoTime() - closing < TimeUnit.SECONDS.toNanos(2), "closing ends the reads in flight");
            assertThrows(IOException.class, () -> client.send(HttpRequest.newBuilder(proxied).build(), HttpResponse.BodyHandlers.ofString()));
        } finally {
            held.countDown();
            origin.stop(0);
        }
    }

    @Test
    void playbackOptionsAreEqualByValueSoARepeatedSyncKeepsItsSession() throws Exception {
        Path runtime = DependencyStore.bundled("mcv-addon/runtime").getFirst();
        try (URLClassLoader loader = new URLClassLoader(new java.net.URL[] {runtime.toUri().toURL()}, getClass().getClassLoader())) {
            var from = loader.loadClass("com.renroren.mcvaddon.UrlPlaybackOptions").getMethod("from", com.google.gson.JsonObject.class, boolean.class);
            // The second header holds CR LF and must be dropped.
            String sync = "{\"source\":\"url\",\"headers\":{\"Referer\":\"https://a.example/\",\"X-Bad\":\"a\\r\\nHost: b\"}}";
            Object first = from.invoke(null, com.google.gson.JsonParser.parseString(sync), false);
            Object again = from.invoke(null, com.google.gson.JsonParser.parseString(sync), false);
            assertEquals(first, again);
            assertEquals(first.hashCode(), again.hashCode());
            assertEquals(Map.of("Referer", "https://a.example/"), first.getClass().getMethod("headers").invoke(first), "no header carries a line break");
            assertEquals(true, first.getClass().getMethod("online").invoke(first));
            Object server = from.invoke(null, com.google.gson.JsonParser.parseString("{\"source\":\"server\"}"), false);
            assertNotEquals(first, server);
            // A server source maps to the shared NONE instance.
            assertSame(first.getClass().getField("NONE").get(null), server);
        }
    }
}
