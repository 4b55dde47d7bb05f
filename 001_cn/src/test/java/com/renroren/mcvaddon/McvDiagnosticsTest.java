package com.renroren.mcvaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import io.netty.buffer.Unpooled;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Consented diagnostics through the started mod and a loopback addon server. */
class McvDiagnosticsTest {
    /**
     * The token may appear only in the upload query. Log and file content must show it redacted.
     */
    static final String TOKEN = "tok-secret-123";
    static final String S1 = "session-scope-one-0001", S1B = "session-scope-one-0002", S2 = "session-scope-two-0003";
    static HttpServer server;
    static String base;
    static Minecraft client;
    static final List<JsonObject> uploads = new CopyOnWriteArrayList<>();
    static final Map<String, Integer> status = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        Path game = Files.createTempDirectory(Path.of("").toAbsolutePath(), "mcv-diag");
        Files.createDirectories(game.resolve("logs"));
        // The log line carries the token so redaction of uploaded logs can be checked.
        Files.writeString(game.resolve("logs/latest.log"), "[main/INFO] joined with token=" + TOKEN + "\n[main/INFO] render ok\n");
        Files.createDirectories(game.resolve("crash-reports"));
        Files.writeString(game.resolve("crash-reports/crash-1.txt"), "---- Minecraft Crash Report ----\n");
        Files.createDirectories(game.resolve("config"));
        // The password line checks redaction of requested files. accounts.json is expected to be
        // refused as sensitive.
        Files.writeString(game.resolve("config/test.properties"), "name=steve\npassword=hunter2\n");
        Files.writeString(game.resolve("config/accounts.json"), "{}");
        // Port 0 lets the system pick a free loopback port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/addon/client-diag", exchange -> {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The raw query is kept so the test can check the token travels only there.
            body.addProperty("query", exchange.getRequestURI().getRawQuery());
            uploads.add(body);
            // Per-session status, default 200. The -1 length sends no response body.
            exchange.sendResponseHeaders(status.getOrDefault(body.get("session").getAsString(), 200), -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        client = Main.boot(game);
        client.joinServer(new ServerData("DaldeVel", "127.0.0.1"));
        ClientPlayNetworking.advertise(McvAddonClient.Message.TYPE.id());
        // Hands the client the upload base and token, as a server would on join.
        send("{\"type\":\"connected\",\"baseUrl\":\"" + base + "\",\"token\":\"" + TOKEN + "\"}");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void consentedDiagnosticsUploadRedactedChunksUntilStoppedOrRefused() throws Exception {
        start(S1, 1);
        await(() -> categories(S1).containsAll(Set.of("hardware", "mods", "runtime", "mcv", "game-log", "crash-report")));
        JsonObject first = of(S1).getFirst();
        // The token and session go in the query in this order.
        assertEquals("token=" + TOKEN + "&diagSession=" + S1, first.get("query").getAsString());
        String log = data(S1, "game-log");
        assertTrue(log.contains("joined with token=<redacted>") && log.contains("render ok"), log);
        // Outside the query, no upload body may contain the token.
        assertFalse(of(S1).toString().replace(first.get("query").getAsString(), "").contains(TOKEN));

        status.put(S1B, 403);
        start(S1B, 1);
        await(() -> of(S1B).size() == 1);
        // a 403 ends the session, so starting it again begins anew at sequence 0 (a 500 keeps it, and it ignores the start)
        await(() -> {
            start(S1B, 1);
            return of(S1B).stream().filter(upload -> upload.get("sequence").getAsLong() == 0).count() >= 2;
        });

        start(S2, 2);
        // Scope 2 must upload nothing until the player consents.
        Thread.sleep(1_000);
        assertTrue(of(S2).isEmpty(), "scope 2 waits for the player's consent");
        send("{\"type\":\"diagnostic_invite\",\"session\":\"" + S2 + "\",\"expiresAt\":" + (System.currentTimeMillis() + 60_000) + "}");
        client.runTasks();
        List<Component> chat = client.gui.getChat().messages();
        // The invite prompt, the consent button and the confirmation are the last three chat
        // lines.
        assertTrue(chat.get(chat.size() - 3).getString().startsWith("服务器请求收集扩展诊断信息"));
        assertTrue(client.gui.getChat().click(chat.get(chat.size() - 2), "【同意】"));
        assertEquals("已同意本次扩展诊断。", chat.getLast().getString());
        start(S2, 2);
        await(() -> categories(S2).containsAll(Set.of("hardware", "inventory")));
        String inventory = data(S2, "inventory");
        // accounts.json is listed but marked sensitiveExcluded, and its content is refused when
        // requested.
        assertTrue(inventory.contains("\"path\":\"config/test.properties\""), inventory);
        assertTrue(inventory.contains("\"path\":\"config/accounts.json\"") && inventory.contains("\"sensitiveExcluded\":true"));
        // The path leaving the game directory must be refused.
        send("{\"type\":\"diagnostic_file_request\",\"session\":\"" + S2 + "\",\"paths\":[\"config/test.properties\",\"config/accounts.json\",\"../outside.txt\"]}");
        await(() -> data(S2, "file-result").contains("../outside.txt"));
        assertEquals("name=steve\npassword=<redacted>\n", data(S2, "file"));
        String results = data(S2, "file-result");
        assertTrue(results.contains("\"path\":\"config/test.properties\",\"status\":\"sent\""), results);
        assertTrue(results.contains("\"path\":\"config/accounts.json\",\"status\":\"refused\""), results);
        assertTrue(results.contains("\"path\":\"../outside.txt\",\"status\":\"refused\""), results);

        send("{\"type\":\"diagnostic_stop\",\"session\":\"" + S2 + "\"}");
        int count = of(S2).size();
        send("{\"type\":\"diagnostic_file_request\",\"session\":\"" + S2 + "\",\"paths\":[\"config/test.properties\"]}");
        // Waits past a normal upload round. Any request after diagnostic_stop must produce no
        // upload.
        Thread.sleep(2_500);
        assertEquals(count, of(S2).size(), "diagnostic_stop ends the session");
    }

    @Test
    void consentIsForOneInvitedSessionOfOneServerBeforeItExpires() throws Exception {
        URI server = URI.create(base);
        String session = "session-consent-rule-01";
        // Consent is bound to this server URI and session id.
        DiagnosticConsent.invite(server, session, System.currentTimeMillis() + 60_000);
        assertTrue(DiagnosticConsent.answer(true));
        assertFalse(DiagnosticConsent.consume(URI.create("http://127.0.0.2:1/"), session));
        assertFalse(DiagnosticConsent.consume(server, "session-consent-rule-02"));
        assertTrue(DiagnosticConsent.consume(server, session));
        // A consent can be consumed only once.
        assertFalse(DiagnosticConsent.consume(server, session), "a consent is used once");

        DiagnosticConsent.invite(server, session, System.currentTimeMillis() + 60_000);
        assertTrue(DiagnosticConsent.answer(false));
        assertFalse(DiagnosticConsent.consume(server, session));

        // Already expired, so no question is shown.
        DiagnosticConsent.invite(server, session, System.currentTimeMillis() - 1);
        assertFalse(DiagnosticConsent.answer(true), "an expired invite is not asked");
        DiagnosticConsent.invite(server, "short", System.currentTimeMillis() + 60_000);
        assertFalse(DiagnosticConsent.answer(true), "a malformed session is not asked");
    }

    /**
     * Starts a session that expires 120 seconds ahead, uploading to the loopback context.
     */
    static void start(String session, int scope) {
        send("{\"type\":\"diagnostic_start\",\"session\":\"" + session + "\",\"uploadPath\":\"/addon/client-diag\",\"expiresAt\":"
                + (System.currentTimeMillis() + 120_000) + ",\"scopeVersion\":" + scope + "}");
    }

    static void send(String json) {
        // Delivers the JSON as if it came from the server on the addon channel.
        ClientPlayNetworking.receive(McvAddonClient.Message.TYPE.id(), Unpooled.copiedBuffer(json, StandardCharsets.UTF_8));
    }

    static List<JsonObject> of(String session) {
        return uploads.stream().filter(upload -> upload.get("session").getAsString().equals(session)).toList();
    }

    static Set<String> categories(String session) {
        // Only the first record of each upload is inspected.
        return of(session).stream().map(upload -> upload.getAsJsonArray("records").get(0).getAsJsonObject().get("category").getAsString())
                .collect(Collectors.toSet());
    }

    /** The decoded bytes of every record of a category, in upload order. */
    static String data(String session, String category) {
        return of(session).stream().map(upload -> upload.getAsJsonArray("records").get(0).getAsJsonObject())
                .filter(record -> record.get("category").getAsString().equals(category))
                .map(record -> new String(Base64.getDecoder().decode(record.get("data").getAsString()), StandardCharsets.UTF_8))
                .collect(Collectors.joining());
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 40 seconds.
        long deadline = System.nanoTime() + 40_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out; uploads " + uploads.size());
            Thread.sleep(50);
        }
    }
}
