package com.renroren.mcvaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.netty.buffer.Unpooled;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The self-update, its installer and its failure reports, through the started mod and a loopback addon server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class McvSelfUpdateTest {
    /**
     * Sent in every connected message; the first test checks it reaches the log endpoint only in
     * the query string.
     */
    static final String TOKEN = "tok-secret-123";
    /**
     * Test 3 expects this name with 4.13.9 in place of 4.13.8 to be all that is left in mods.
     */
    static final String INSTALLED = "DaldeVel Client Mod - 26.3 Fabric - 4.13.8.jar";
    static Path game;
    static Path mods;
    static Path updates;
    static HttpServer server;
    static String base;
    /**
     * Volatile, because the server's handler thread reads these while a test assigns them between
     * steps.
     */
    static volatile String manifest = "{}";
    static volatile byte[] download = new byte[0];
    static volatile int logStatus = 200;
    /**
     * Appended on the server's thread and polled from the test thread, so both lists are
     * copy-on-write.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    static Minecraft client;

    @BeforeAll
    static void start() throws Exception {
        // Resolved against the working directory and wiped first, so plans, pending jars or outbox
        // reports from an earlier run are not counted again.
        game = Path.of("mcv-update").toAbsolutePath();
        delete(game);
        mods = Files.createDirectories(game.resolve("mods"));
        // Not created here; the tests only read the plans, helper jar, pending jars and outbox
        // found under it.
        updates = game.resolve("config/mcv-addon/updates");
        byte[] own;
        // The installed jar holds the mod's own fabric.mod.json. Its id and version therefore
        // match the running mod, and the same-version check in test 2 shows nothing.
        try (var input = McvSelfUpdateTest.class.getResourceAsStream("/fabric.mod.json")) {
            own = input.readAllBytes();
        }
        Files.write(mods.resolve(INSTALLED), zip(own));
        // Port 0 takes any free loopback port. The base URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/addon/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String path = exchange.getRequestURI().getPath();
            // Each request reads the current fields, so a test changes the server's answers just
            // by assigning them.
            if (path.equals("/addon/mods/manifest")) reply(exchange, 200, manifest.getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/addon/mods/download")) reply(exchange, 200, download);
            else if (path.equals("/addon/client-log")) {
                JsonObject report = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // The raw query is kept beside the body so a test can see where the token was
                // sent.
                report.addProperty("query", exchange.getRequestURI().getRawQuery());
                reports.add(report);
                // The report is recorded before the reply, so a 503 still counts as received while
                // the client treats the upload as failed.
                reply(exchange, logStatus, new byte[0]);
            } else reply(exchange, 404, new byte[0]);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        client = Main.boot(game);
        join();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        // Installer processes started by the mod are children of this JVM and are stopped here, so
        // none runs after the tests.
        installers().forEach(ProcessHandle::destroy);
    }

    @Test
    @Order(1)
    void failedUpdatesAreReportedSavedAndSentOnTheNextCheck() throws Exception {
        byte[] newer = zip(metadata("4.13.9", "26.3"));
        download = newer;
        // The hash is of a single byte, not of the served jar, so the download fails at stage
        // self-download.
        manifest = manifest("4.13.9", sha256(new byte[] {1}), newer.length);
        // With 503 the report stays in the outbox (size 1) and is sent again on the next check.
        logStatus = 503;
        connected();
        awaitChat(ClientModUpdates.FAILURE_MESSAGE, ChatFormatting.RED, 1);
        await(() -> reports.size() == 1);
        JsonObject first = reports.getFirst();
        assertEquals("token=" + TOKEN, first.get("query").getAsString());
        assertEquals("self-download", first.get("stage").getAsString());
        // Apart from the query, no part of the report carries the token.
        assertFalse(first.toString().replace(first.get("query").getAsString(), "").contains(TOKEN));
        assertEquals(1, outbox().size());

        // Now the hash matches, but the jar's game version 26.2 differs from the server's 26.3.
        // That is a second failure, and the earlier report goes out with it (3 in all, outbox
        // empty).
        download = zip(metadata("4.13.9", "26.2"));
        manifest = manifest("4.13.9", sha256(download), download.length);
        logStatus = 200;
        join();
        connected();
        awaitChat(ClientModUpdates.FAILURE_MESSAGE, ChatFormatting.RED, 2);
        await(() -> reports.size() == 3 && outbox().isEmpty());
        assertEquals(first.get("exception").getAsString(), reports.get(1).get("exception").getAsString());
        assertTrue(reports.get(2).get("exception").getAsString().contains("self update identity/game mismatch"));
        assertTrue(Files.exists(mods.resolve(INSTALLED)));
    }

    @Test
    @Order(2)
    void newerServerVersionIsDownloadedCheckedStagedAndQueued() throws Exception {
        // A manifest naming the installed version and hash must leave chat unchanged.
        byte[] installed = Files.readAllBytes(mods.resolve(INSTALLED));
        manifest = manifest("4.13.8", sha256(installed), installed.length);
        int chat = client.gui.getChat().messages().size();
        join();
        connected();
        await(() -> requests.getLast().startsWith("GET /addon/mods/manifest"));
        // A message that must not come cannot be awaited, so the pause gives a reply time to reach
        // chat before counting.
        Thread.sleep(500);
        client.runTasks();
        assertEquals(chat, client.gui.getChat().messages().size(), "the same version shows nothing");

        download = zip(metadata("4.13.9", "26.3"));
        String sha = sha256(download);
        manifest = manifest("4.13.9", sha, download.length);
        join();
        connected();
        awaitChat("检测到服务器mod有更新，正在进行更新……", null, 1);
        awaitChat(ClientModUpdates.successMessage(1), ChatFormatting.GREEN, 1);
        assertTrue(requests.contains("GET /addon/mods/download?v=4.13.9"));
        Properties plan = McvUpdateInstaller.read(plan());
        // The target is the real path of mods, with the installed name's version replaced by the
        // new one.
        assertEquals(mods.toRealPath().resolve("DaldeVel Client Mod - 26.3 Fabric - 4.13.9.jar").toString(), plan.getProperty("0.target"));
        assertEquals(sha, plan.getProperty("0.newSha256"));
        // The staged jar is named by its SHA-256.
        assertTrue(Files.isRegularFile(updates.resolve(sha + ".self.pending")));
        Properties ready = McvUpdateInstaller.read(plan().resolveSibling(plan().getFileName() + ".ready"));
        // The ready file names this JVM as the parent whose exit the installer waits for.
        assertEquals(Long.toString(ProcessHandle.current().pid()), ready.getProperty("parentPid"));
        assertEquals(1, installers().count());
    }

    @Test
    @Order(3)
    void installerReplacesTheJarAfterTheGameAndAFailedRunIsReported() throws Exception {
        // The queued installer is stopped; the test runs the helper itself, with a parent that has
        // already exited.
        installers().forEach(process -> process.destroy());
        // A finished java -version gives the pid of a process that no longer runs.
        Process finished = new ProcessBuilder(java(), "-version").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        finished.waitFor();
        String parent = Long.toString(finished.pid());
        Path helper;
        try (Stream<Path> files = Files.list(updates)) {
            // The helper jar's name is installer- followed by 16 lowercase hex digits.
            helper = files.filter(file -> file.getFileName().toString().matches("installer-[0-9a-f]{16}\\.jar")).findFirst().orElseThrow();
        }
        Properties broken = McvUpdateInstaller.read(plan());
        // The copy differs from the real plan only in the expected hash, so this run must end
        // failed and leave the old jar.
        broken.setProperty("0.newSha256", "0".repeat(64));
        Path brokenPlan = updates.resolve("self-1.properties");
        McvUpdateInstaller.write(brokenPlan, broken);
        // The exit code is 0 either way; the outcome is read from the result file.
        assertEquals(0, install(helper, brokenPlan, parent));
        // The result file is named by the parent pid given to the installer.
        Path result = updates.resolve("managed-" + parent + ".properties.result");
        assertEquals("failed", McvUpdateInstaller.read(result).getProperty("status"));
        assertTrue(Files.exists(mods.resolve(INSTALLED)));

        join();
        connected();
        // On the next check the failed run is reported as installer-after-exit, and the update is
        // queued again with one new installer.
        await(() -> reports.stream().anyMatch(report -> report.get("stage").getAsString().equals("installer-after-exit")));
        awaitChat(ClientModUpdates.READY_MESSAGE, ChatFormatting.GREEN, 1);
        await(() -> installers().count() == 1);
        installers().forEach(process -> process.destroy());

        String sha = McvUpdateInstaller.read(plan()).getProperty("0.newSha256");
        assertEquals(0, install(helper, plan(), parent));
        assertEquals("installed", McvUpdateInstaller.read(result).getProperty("status"));
        try (Stream<Path> files = Files.list(mods)) {
            // The old jar is gone and only the new name remains.
            assertEquals(List.of("DaldeVel Client Mod - 26.3 Fabric - 4.13.9.jar"), files.map(file -> file.getFileName().toString()).toList());
        }
        assertEquals(sha, McvUpdateInstaller.hash(mods.resolve("DaldeVel Client Mod - 26.3 Fabric - 4.13.9.jar")));
        assertFalse(Files.exists(plan()));
        assertFalse(Files.exists(updates.resolve(sha + ".self.pending")));
    }

    @Test
    @Order(4)
    void helloIsAnsweredWithTheStampedHelloAck() throws Exception {
        // Cleared so that only the reply to this hello is matched.
        Minecraft.SENT.clear();
        send("{\"type\":\"hello\"}");
        Predicate<Object> isAck = sent -> sent instanceof McvAddonClient.Message message && message.json().contains("\"hello_ack\"");
        await(() -> Minecraft.SENT.stream().anyMatch(isAck));
        JsonObject ack = JsonParser.parseString(((McvAddonClient.Message) Minecraft.SENT.stream().filter(isAck).findFirst().orElseThrow()).json()).getAsJsonObject();
        assertEquals("hello_ack", ack.get("type").getAsString());
        assertEquals("daldevel_client", ack.get("clientModId").getAsString());
        assertEquals(1, ack.get("clientProtocol").getAsInt());
        // The running mod's version, not the 4.13.9 now on disk.
        assertEquals("4.13.8", ack.get("version").getAsString());
    }

    static void join() {
        // Every step rejoins, so each connected message starts a fresh check.
        client.joinServer(new ServerData("DaldeVel", "127.0.0.1"));
        ClientPlayNetworking.advertise(McvAddonClient.Message.TYPE.id());
    }

    static void connected() {
        send("{\"type\":\"connected\",\"baseUrl\":\"" + base + "\",\"token\":\"" + TOKEN + "\",\"managedModsUrl\":\""
                + base + "addon/mods/manifest\",\"serverMinecraft\":\"26.3\"}");
    }

    static void send(String json) {
        ClientPlayNetworking.receive(McvAddonClient.Message.TYPE.id(), Unpooled.copiedBuffer(json, StandardCharsets.UTF_8));
    }

    static int install(Path helper, Path plan, String parent) throws Exception {
        Process process = new ProcessBuilder(java(), "-cp", helper.toString(), McvUpdateInstaller.class.getName(),
                plan.toString(), parent, "0").inheritIO().start();
        return process.waitFor();
    }

    static Stream<ProcessHandle> installers() {
        return ProcessHandle.current().children()
                .filter(process -> process.info().commandLine().orElse("").contains("McvUpdateInstaller"));
    }

    static Path plan() {
        // The plan is named by this JVM's pid, matching the parent pid in its ready file.
        return updates.resolve("self-" + ProcessHandle.current().pid() + ".properties");
    }

    static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    static List<Path> outbox() {
        try (Stream<Path> files = Files.list(updates.resolve("client-log-outbox"))) {
            return files.filter(file -> file.getFileName().toString().startsWith("report-")).toList();
        } catch (IOException none) {
            return List.of();
        }
    }

    static void awaitChat(String text, ChatFormatting color, int count) throws Exception {
        await(() -> {
            // Tasks are run first so that queued chat messages are visible when counted.
            client.runTasks();
            return client.gui.getChat().messages().stream().filter(line -> line.getString().equals(text)
                    && (color == null || color.getColor().equals(colorOf(line)))).count() >= count;
        });
    }

    static Integer colorOf(Component line) {
        return line.getStyle().getColor() == null ? null : line.getStyle().getColor().value();
    }

    static void await(BooleanSupplier condition) throws Exception {
        // 30 s in all. On timeout the error lists chat and every request seen, to show where the
        // flow stopped.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out; chat " + client.gui.getChat().messages() + " requests " + requests);
            Thread.sleep(50);
        }
    }

    static String manifest(String version, String sha, int size) {
        return "{\"schema\":1,\"maintainer\":\"DaldeVel\",\"loader\":\"fabric\",\"minecraft\":\"26.3\",\"mods\":[{\"id\":\"daldevel_client\","
                + "\"version\":\"" + version + "\",\"sha256\":\"" + sha + "\",\"size\":" + size + ",\"url\":\"/addon/mods/download?v=" + version + "\"}]}";
    }

    static byte[] metadata(String version, String minecraft) {
        return ("{\"schemaVersion\":1,\"id\":\"daldevel_client\",\"version\":\"" + version + "\",\"environment\":\"client\","
                + "\"depends\":{\"fabricloader\":\"*\",\"minecraft\":\"" + minecraft + "\"}}").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] zip(byte[] metadata) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("fabric.mod.json"));
            out.write(metadata);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 sends no body; 0 would start a chunked body of any length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void delete(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse order deletes each directory's contents before the directory itself.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }
}
