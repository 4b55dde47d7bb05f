package com.renroren.mcvaddon;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.audio.Channel;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.maps.MapId;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The video screens as the addon server plays them, through the mod as the start class loads it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MediaScreensTest {
    // Five seconds of video, red, green, then blue from 2 s on (ABGR as the texture holds them), and a 440 Hz tone.
    static final int[] COLOURS = {0xFF0000FF, 0xFF00FF00, 0xFFFF0000};
    /**
     * Sample rate for video and tone. The tests take RATE * 4 bytes of a channel's played sound as
     * one second.
     */
    static final int RATE = 48_000;
    /**
     * Concurrent, because the server's thread reads it.
     */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    static HttpServer origin;
    static Minecraft mc;
    static String base;
    // A live stream's picture, magenta (ABGR), and the live origin's requests with their User-Agent.
    static final int LIVE = 0xFFFF00FF;
    static final List<String> LIVE_REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * Counts requests for the private file that came without the header.
     */
    static final java.util.concurrent.atomic.AtomicInteger DENIED = new java.util.concurrent.atomic.AtomicInteger();

    static {
        // The code's live host names (*.bilivideo.com) answer from loopback, in this JVM only, before anything resolves.
        try {
            Path hosts = Files.writeString(Files.createDirectories(Path.of("media-test")).resolve("hosts"), "127.0.0.1 localhost live.bilivideo.com\n");
            System.setProperty("jdk.net.hosts.file", hosts.toAbsolutePath().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @BeforeAll
    static void boot() throws Exception {
        Path dir = Files.createDirectories(Path.of("media-test"));
        // JavaCPP's native cache sits under the test directory.
        System.setProperty("org.bytedeco.javacpp.cachedir", dir.resolve("javacpp").toAbsolutePath().toString());
        FILES.put("/media/video.mkv", video(dir.resolve("video.mkv")));
        // The same bytes, served only to requests carrying X-Token: t.
        FILES.put("/media/private.mkv", FILES.get("/media/video.mkv"));
        FILES.put("/media/still.png", still());
        // With no end tag the playlist reads as a live stream.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < 3; i++) {
            FILES.put("/live-bvc/7/" + i + ".ts", segment(dir.resolve(i + ".ts"), i));
            playlist.append("#EXTINF:1.0,\n").append(i).append(".ts\n");
        }
        FILES.put("/live-bvc/7/index.m3u8", playlist.toString().getBytes());
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/live-bvc/"))
                LIVE_REQUESTS.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // An online source that answers only requests carrying its header.
            if (exchange.getRequestURI().getPath().startsWith("/media/private") && !"t".equals(exchange.getRequestHeaders().getFirst("X-Token"))) {
                DENIED.incrementAndGet();
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            byte[] body = FILES.get(exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            // An open-ended range runs to the last byte. For example, bytes=100- on a 1000-byte
            // file sends 100-999/1000, 900 bytes.
            int from = 0, to = body.length - 1;
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-");
                from = Integer.parseInt(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) to = Math.min(to, Integer.parseInt(parts[1]));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // 206 answers any Range header; the length is always the exact slice.
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            exchange.getResponseBody().write(body, from, to - from + 1);
            exchange.close();
        });
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort();
        mc = Main.boot(Files.createDirectories(Path.of("media-game")));
        mc.joinServer(new ServerData("DaldeVel", "play.line-host.example"));
        // The player stands in front of the screens, within their sound's range.
        mc.gameRenderer.mainCamera().setup(new net.minecraft.world.phys.Vec3(12, 65, 18), new net.minecraft.world.phys.Vec3(0, 0, 1));
        ClientPlayNetworking.advertise(McvAddonClient.Message.TYPE.id());
        receive(message("hello"));
        // The first hello reply can take long while natives load, hence 60 s.
        await(() -> sent("hello_ack") != null, 60_000);
    }

    static byte[] video(Path file) throws Exception {
        // 64x48 at one audio channel.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.toFile(), 64, 48, 1)) {
            recorder.setFormat("matroska");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(10);
            // A GOP of 5 at 10 fps puts a keyframe every 0.5 s, so seeks land near their time.
            recorder.setGopSize(5);
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(RATE);
            recorder.start();
            Java2DFrameConverter converter = new Java2DFrameConverter();
            for (int i = 0; i < 50; i++) {
                BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
                // Frames 0-9 are red, 10-19 green and 20-49 blue, so 0.5 s shows red, 1.0 s green
                // and 2.5 s blue.
                int abgr = COLOURS[Math.min(2, i / 10)];
                // ABGR to the RGB setRGB takes, swapping the outer bytes: 0xFF0000FF becomes
                // 0xFF0000.
                int rgb = (abgr & 0xFF) << 16 | (abgr & 0xFF00) | (abgr >> 16 & 0xFF);
                for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
                recorder.record(converter.convert(image));
                short[] tone = new short[RATE / 10];
                // The sample index runs across frames (i * 4800 + s), so the tone has no jump at
                // each frame.
                for (int s = 0; s < tone.length; s++) tone[s] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * RATE / 10 + s) / RATE));
                // The encoded sound comes out longer than the samples given; it stays within the video's 5 s.
                if (i < 30) recorder.recordSamples(RATE, 1, ShortBuffer.wrap(tone));
            }
        }
        return Files.readAllBytes(file);
    }

    /** One second of a live MPEG-TS stream, its timestamps going on from the segment before. */
    static byte[] segment(Path file, int index) throws Exception {
        // Zero audio channels give a video-only stream.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.toFile(), 64, 48, 0)) {
            recorder.setFormat("mpegts");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(10);
            recorder.setGopSize(5);
            recorder.start();
            // Numbering goes on from earlier segments; segment 2 starts at frame 20, which is 2 s.
            recorder.setFrameNumber(index * 10);
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
            // 0xFF00FF is magenta in RGB, and LIVE holds the same bytes in ABGR.
            for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xFF00FF);
            Frame frame = new Java2DFrameConverter().convert(image);
            for (int i = 0; i < 10; i++) recorder.record(frame);
        }
        return Files.readAllBytes(file);
    }

    static byte[] still() throws Exception {
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        // Yellow in RGB; test 3 expects it as 0xFF00FFFF in ABGR.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, 0xFFFF00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static JsonObject message(String type) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        return m;
    }

    static void receive(JsonObject m) {
        ClientPlayNetworking.receive(new McvAddonClient.Message(m.toString()));
    }

    static JsonObject sent(String type) {
        for (Object s : Minecraft.SENT)
            if (s instanceof McvAddonClient.Message(String json) && json.contains("\"type\":\"" + type + "\"")) return com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        return null;
    }

    static JsonObject screen(String id, String kind, String url, boolean playing, boolean paused, double time) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("x", 10); s.addProperty("y", 64); s.addProperty("z", 20);
        s.addProperty("width", 4); s.addProperty("height", 3); s.addProperty("facing", "NORTH");
        // The key the client returns in video_ready.
        s.addProperty("kind", kind); s.addProperty("url", base + url); s.addProperty("mediaKey", id + "-key");
        // The size comes from FILES, so url must be one of its keys even where a test replaces it
        // later.
        s.addProperty("size", FILES.get(url).length);
        s.addProperty("playing", playing); s.addProperty("paused", paused); s.addProperty("time", time);
        s.addProperty("serverTimeMs", System.currentTimeMillis());
        JsonArray maps = new JsonArray();
        // Map id 7 is the one test 5 expects to be hidden; 8 is not.
        maps.add(7);
        s.add("mapIds", maps);
        return s;
    }

    static JsonObject sync(JsonObject... screens) {
        JsonObject m = message("sync");
        JsonArray all = new JsonArray();
        for (JsonObject s : screens) all.add(s);
        m.add("screens", all);
        return m;
    }

    /** Runs the game's side (tasks and a rendered frame) until the condition holds, re-sending the sync as the server does. */
    static SubmitNodeStorage await(BooleanSupplier done, long millis, JsonObject... resend) throws Exception {
        long end = System.currentTimeMillis() + millis;
        SubmitNodeStorage frame = new SubmitNodeStorage();
        long lastSync = 0, start = System.currentTimeMillis();
        // Copied once, so each resend adds the elapsed time to the original time rather than to an
        // earlier resend.
        JsonObject original = resend.length > 0 ? resend[0].deepCopy() : null;
        while (true) {
            if (original != null && System.currentTimeMillis() - lastSync > 400) {
                lastSync = System.currentTimeMillis();
                JsonObject now = original.deepCopy();
                for (var e : now.getAsJsonArray("screens")) {
                    JsonObject s = e.getAsJsonObject();
                    s.addProperty("serverTimeMs", lastSync);
                    // A playing screen's time moves on, as the server's clock does.
                    if (s.get("playing").getAsBoolean() && !s.get("paused").getAsBoolean())
                        s.addProperty("time", s.get("time").getAsDouble() + (lastSync - start) / 1000.0);
                }
                receive(now);
            }
            mc.runTasks();
            // A new storage each pass, so the returned frame holds only the last submit.
            frame = new SubmitNodeStorage();
            MediaBridge.submit(new LevelRenderState(), frame);
            if (done.getAsBoolean()) return frame;
            if (System.currentTimeMillis() > end) fail("timed out; channels " + Channel.ALL.stream().map(c -> c.played().length + "/" + c.playing() + "/" + c.stopped()).toList() + " media " + MediaBridge.mediaDiagnostics(System.currentTimeMillis()));
            Thread.sleep(20);
        }
    }

    static DynamicTexture texture(String screen) {
        // Found by namespace and a screen-<id> path prefix; null once released.
        for (var e : mc.getTextureManager().all().entrySet())
            if (e.getKey().getNamespace().equals("mcv-addon") && e.getKey().getPath().startsWith("screen-" + screen))
                return (DynamicTexture) e.getValue();
        return null;
    }

    static int shown(String screen) {
        DynamicTexture t = texture(screen);
        // The middle texel, or 0 when there is no texture or nothing uploaded yet.
        return t == null || t.uploaded().length == 0 ? 0 : t.uploaded()[t.uploaded().length / 2];
    }

    static boolean near(int abgr, int expected) {
        // Compares the three colour bytes and ignores alpha, allowing 40 per byte for codec loss.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((abgr >> shift & 0xFF) - (expected >> shift & 0xFF)) > 40) return false;
        return true;
    }

    @Test @Order(1)
    void videoScreenIsDecodedUploadedReportedAndDrawn() throws Exception {
        JsonObject sync = sync(screen("v1", "video", "/media/video.mkv", true, true, 0.0));
        SubmitNodeStorage frame = await(() -> sent("video_ready") != null && near(shown("v1"), COLOURS[0]), 60_000, sync);
        assertEquals("v1-key", sent("video_ready").get("mediaKey").getAsString());
        Identifier id = null;
        for (var e : mc.getTextureManager().all().entrySet()) if (e.getValue() == texture("v1")) id = e.getKey();
        Identifier texture = id;
        assertTrue(frame.submitted.stream().anyMatch(g -> g.renderType().texture().equals(texture) && g.vertices().size() == 4),
                "the screen's quad is submitted with its texture: " + frame.submitted);

        // An online source with request headers: the byte cache's range requests carry them.
        JsonObject online = screen("h1", "video", "/media/private.mkv", true, true, 0.0);
        online.addProperty("source", "url");
        online.addProperty("cacheable", true);
        JsonObject headers = new JsonObject();
        headers.addProperty("X-Token", "t");
        online.add("headers", headers);
        await(() -> near(shown("h1"), COLOURS[0]), 30_000, sync(screen("v1", "video", "/media/video.mkv", true, true, 0.0), online));
        assertEquals(0, DENIED.get(), "no request without the header");
    }

    @Test @Order(2)
    void pausePlayAndSeekMoveTheShownFrame() throws Exception {
        await(() -> near(shown("v1"), COLOURS[2]), 30_000, sync(screen("v1", "video", "/media/video.mkv", true, true, 2.5)));
        assertTrue(MediaBridge.bufferedSeconds("v1", "v1-key") > 0);
        double duration = MediaBridge.durationSeconds("v1", "v1-key");
        assertEquals(5.0, duration, 0.1, "the container's length");
        await(() -> near(shown("v1"), COLOURS[1]), 30_000, sync(screen("v1", "video", "/media/video.mkv", true, false, 1.0)));
        assertTrue(MediaBridge.hasActiveVideoPlayback());
    }

    @Test @Order(3)
    void stillImageScreenShowsTheImage() throws Exception {
        await(() -> near(shown("i1"), 0xFF00FFFF), 30_000, sync(screen("i1", "image", "/media/still.png", false, false, 0)));
    }

    static int peak(byte[] pcm, int from) {
        int peak = 0;
        // Played bytes are read from the offset as little-endian 16-bit samples.
        ShortBuffer samples = ByteBuffer.wrap(pcm, from, pcm.length - from).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        while (samples.hasRemaining()) peak = Math.max(peak, Math.abs(samples.get()));
        return peak;
    }

    /** A channel opened since {@code known} channels were, that plays the tone. */
    static Channel playing(int known) {
        for (Channel c : Channel.ALL.subList(known, Channel.ALL.size()))
            if (!c.stopped() && c.played().length > RATE * 4 / 2 && peak(c.played(), 0) > 1000) return c;
        return null;
    }

    @Test @Order(4)
    void screenSoundReachesTheChannelAlignedAndScaledByTheMcvVolume() throws Exception {
        McvAudioControls.volumeOption().set(0.25);
        int known = Channel.ALL.size();
        JsonObject sync = sync(screen("a1", "video", "/media/video.mkv", true, false, 0.3));
        await(() -> playing(known) != null && MediaBridge.mediaDiagnostics(System.currentTimeMillis()).get(0).getAsJsonObject()
                .get("audioOutputMs").getAsLong() >= 0, 30_000, sync);
        Channel channel = playing(known);
        int start = channel.played().length;
        // Another 0.3 s of sound at 0.25 is measured as the quiet peak.
        await(() -> channel.played().length > start + RATE * 4 * 3 / 10, 10_000, sync);
        int quiet = peak(channel.played(), start), before = channel.played().length;
        JsonObject media = MediaBridge.mediaDiagnostics(System.currentTimeMillis()).get(0).getAsJsonObject();
        // Within 400 ms of the video target.
        assertEquals(media.get("targetMs").getAsLong(), media.get("audioOutputMs").getAsLong(), 400, "audio follows the video clock: " + media);
        McvAudioControls.volumeOption().set(0.5);
        await(() -> channel.played().length > before + RATE * 4 / 2, 10_000, sync);
        // At 0.5 against 0.25 the peak should double. The first tenth of a second after the change
        // is skipped.
        assertEquals(2.0, peak(channel.played(), before + RATE * 4 / 10) / (double) quiet, 0.3, "twice as loud at 50% as at the default 25%");
        // The setting is written to the audio properties under the working directory.
        assertTrue(Files.readString(Path.of("config/mcv-addon/audio.properties")).contains("0.5"));
    }

    @Test @Order(5)
    void aScreenOverAMapOrFrameHidesTheVanillaContents() throws Exception {
        ItemFrameRenderState under = new ItemFrameRenderState(), elsewhere = new ItemFrameRenderState();
        under.mapId = new MapId(7);
        under.item.set("filled_map");
        under.mapRenderState.decorations.add("player");
        elsewhere.mapId = new MapId(8);
        // Map 8, far from the screen, keeps its contents.
        elsewhere.x = 500;
        elsewhere.item.set("filled_map");
        assertTrue(FrameRenderGuard.suppressMapContents(under));
        assertTrue(under.item.isEmpty() && under.mapId == null && under.mapRenderState.decorations.isEmpty());
        assertFalse(FrameRenderGuard.suppressMapContents(elsewhere));
        assertFalse(elsewhere.item.isEmpty());
    }

    @Test @Order(6)
    void playbackResumesAfterTheWindowLosesFocus() throws Exception {
        JsonObject sync = sync(screen("v1", "video", "/media/video.mkv", true, true, 0.5));
        await(() -> near(shown("v1"), COLOURS[0]), 30_000, sync);
        mc.setWindowActive(false);
        // About 0.9 s of frames submitted while unfocused.
        for (int i = 0; i < 45; i++) { MediaBridge.submit(new LevelRenderState(), new SubmitNodeStorage()); Thread.sleep(20); }
        mc.setWindowActive(true);
        // render_resume must go out once focus is back.
        await(() -> Minecraft.SENT.stream().anyMatch(m -> m instanceof McvAddonClient.Message(String json) && json.contains("render_resume")), 10_000, sync);
        // Then a seek to 1.5 s must show green, so playback moved on.
        await(() -> near(shown("v1"), COLOURS[1]), 30_000, sync(screen("v1", "video", "/media/video.mkv", true, true, 1.5)));
    }

    @Test @Order(7)
    void liveHlsSourcePlaysThroughThePrefetchProxy() throws Exception {
        JsonObject live = screen("l1", "video", "/live-bvc/7/index.m3u8", true, false, 0);
        // This host name resolves to loopback through the hosts file set in the static block.
        String host = "http://live.bilivideo.com:" + origin.getAddress().getPort();
        // The primary source is gone; the stream plays from its backup.
        live.addProperty("url", host + "/live-bvc/6/index.m3u8");
        JsonArray backups = new JsonArray();
        backups.add(host + "/live-bvc/7/index.m3u8");
        live.add("liveSources", backups);
        live.addProperty("source", "url");
        live.addProperty("live", true);
        live.addProperty("liveOriginUs", 0);
        await(() -> near(shown("l1"), LIVE), 10_000, sync(live));
        // The playlist and its segments were fetched by LiveHlsPrefetch's Java client, not by FFmpeg's own input.
        for (String path : new String[] {"index.m3u8", "0.ts"})
            assertTrue(LIVE_REQUESTS.stream().anyMatch(r -> r.startsWith("/live-bvc/7/" + path + " Java-http-client/")), "live requests: " + LIVE_REQUESTS);
    }

    @Test @Order(8)
    void removalAndDisconnectCloseTheSessionsAndReleaseTheTextures() throws Exception {
        JsonObject both = sync(screen("v1", "video", "/media/video.mkv", true, true, 0.5), screen("i1", "image", "/media/still.png", false, false, 0));
        await(() -> texture("v1") != null && texture("i1") != null, 30_000, both);
        JsonObject remove = message("remove");
        // A root removal drops v1. The others go by screen, including a1 and l1 left from tests 4
        // and 7.
        remove.addProperty("scope", "root");
        remove.addProperty("screen", "v1");
        receive(remove);
        await(() -> texture("v1") == null, 10_000);
        remove.addProperty("scope", "screen");
        for (String screen : new String[] {"i1", "a1", "l1"}) {
            remove.addProperty("screen", screen);
            receive(remove);
        }
        await(() -> texture("i1") == null && texture("a1") == null, 10_000);
        assertFalse(MediaBridge.hasActiveVideoPlayback());
        // A removed screen can come back through a new sync.
        await(() -> texture("v1") != null, 30_000, sync(screen("v1", "video", "/media/video.mkv", true, true, 0.5)));
        // Leaving the server must release every texture and stop playback.
        mc.leaveServer();
        await(() -> texture("v1") == null && !MediaBridge.hasActiveVideoPlayback(), 10_000);
    }
}
