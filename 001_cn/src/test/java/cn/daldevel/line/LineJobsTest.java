package cn.daldevel.line;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.LoopbackStatusServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The line client's jobs, with the mod booted as the start class boots it; the servers' part is played on loopback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LineJobsTest {
    /**
     * A fixed game directory under the working directory, shared by the hosts file, the
     * certificates, the logs and the booted client.
     */
    private static final Path GAME = Path.of("line-game").toAbsolutePath();
    private static final Identifier LOGIN = Identifier.parse("daldevel:line_login");
    private static Minecraft client;
    private static HttpsServer doh;
    private static final List<LoopbackStatusServer> NODES = new ArrayList<>();

    static {
        // name resolution of this JVM stays on this machine: the region probe's host answers from loopback
        try {
            Files.createDirectories(GAME);
            Path hosts = Files.writeString(GAME.resolve("hosts"), "127.0.0.1 localhost www.cloudflare.com test.line-host.example\n");
            // jdk.net.hosts.file makes InetAddress resolve from this file. It is set in the static
            // initializer so it is in place before any lookup in this JVM.
            System.setProperty("jdk.net.hosts.file", hosts.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeAll
    static void boot() throws Exception {
        // Checks that the hosts file took effect before anything relies on it.
        assertEquals("127.0.0.1", InetAddress.getByName("www.cloudflare.com").getHostAddress());
        // DoH and its trust store come first, so their properties are set before boot starts
        // anything that might open a TLS connection.
        startDoh();
        client = Main.boot(GAME);
    }

    @AfterAll
    static void stop() {
        NODES.forEach(LoopbackStatusServer::close);
        if (doh != null) doh.stop(0);
    }

    @BeforeEach
    void fresh() {
        // Leaves the last test's server, clears its state and runs the tasks that left queued, so
        // the logs cleared next hold only this test.
        client.leaveServer();
        LineClient.clearServerState();
        client.runTasks();
        Minecraft.SENT.clear();
        client.gui.getChat().messages().clear();
    }

    @Test
    @Order(1)
    void loginQueryIsAnsweredWithSelectionSupportOnlyForOwnServers() throws Exception {
        // test.line-host.example counts as an own server; play.other.example does not.
        connect("test.line-host.example:25565", false);
        // A Ready at login is answered with selection support that echoes its id 7.
        FriendlyByteBuf answer = await(ClientLoginNetworking.receive(wire(), LOGIN, Unpooled.wrappedBuffer(LineMessages.encode(new LineMessages.Ready(7)))));
        byte[] bytes = new byte[answer.readableBytes()];
        answer.readBytes(bytes);
        assertEquals(new LineMessages.SelectionSupport(7, "26.3", "UNKNOWN"), LineMessages.read(bytes));

        // Hello at login gets no answer, and neither does Ready from another server.
        assertNull(await(ClientLoginNetworking.receive(wire(), LOGIN, Unpooled.wrappedBuffer(LineMessages.encode(new LineMessages.Hello())))));
        connect("play.other.example:25565", false);
        assertNull(await(ClientLoginNetworking.receive(wire(), LOGIN, Unpooled.wrappedBuffer(LineMessages.encode(new LineMessages.Ready(8))))));
    }

    @Test
    @Order(2)
    void configurationHandshakeAnswersReadyAndOfferAndManagesTheSession() {
        connect("test.line-host.example:25565", false);
        ClientConfigurationPacketListener listener = configuration();
        // The client introduces itself with ClientProduct, then echoes Ready.
        config(listener, new LineMessages.Ready(3));
        pump(() -> sent().contains(new LineMessages.Ready(3)), 3000);
        assertEquals(List.of(new LineMessages.ClientProduct("4.13.8"), new LineMessages.Ready(3)), sent());

        // After the policy state, non-initial offer 9 is answered with InitialResult 9 and no
        // candidates, and the session becomes managed.
        config(listener, new LineMessages.PolicyState("sig", "UNKNOWN", 0, 0, 0, true));
        config(listener, offer(9, false, "sig", "a", node("a", "A", "127.0.0.1:25566")));
        pump(() -> sent().size() == 3, 3000);
        assertEquals(new LineMessages.InitialResult(9, List.of()), sent().get(2));
        assertTrue(LineSession.isManaged());
    }

    @Test
    @Order(3)
    void playWelcomeThenHeartbeat() {
        join("test.line-host.example:25565", offer(1, false, "", "a", node("a", "甲", "127.0.0.1:25566")));
        // Play opens with Hello and ClientProduct; join cleared the configuration traffic.
        assertEquals(List.of(new LineMessages.Hello(), new LineMessages.ClientProduct("4.13.8")), sent());
        // A second Hello within 3 s is the heartbeat.
        pump(() -> sent().stream().filter(LineMessages.Hello.class::isInstance).count() == 2, 3000);

        play(offer(2, false, "", "a", node("a", "甲", "127.0.0.1:25566")));
        // The welcome line names current node a by its display name.
        assertTrue(chat().contains("当前为【甲】线路，若感到卡顿，可输入 /line 重新选择线路。"), chat().toString());
        // Usage requests count up: 1 first, then 2 after the answer to 1.
        pump(() -> sent().contains(new LineMessages.UsageRequest(1)), 3000);
        play(new LineMessages.Usage(1, Map.of("a", 3)));
        pump(() -> sent().contains(new LineMessages.UsageRequest(2)), 3000);
        // The welcome appears only once.
        assertEquals(1, chat().stream().filter(line -> line.startsWith("当前为")).count());
    }

    @Test
    @Order(4)
    void lineProbesNodesOffersTheBetterLineAndClaimsIt() throws Exception {
        // Node a answers status pings 120 ms late and node b at once, so b is the one offered.
        LoopbackStatusServer slow = node(120), fast = node(0);
        List<RouteNode> nodes = List.of(node("a", "甲", "127.0.0.1:" + slow.port()), node("b", "乙", "127.0.0.1:" + fast.port()));
        join("test.line-host.example:25565", new LineMessages.PolicyState("s", "UNKNOWN", 0, 0, 0, true), offer(1, false, "s", "a", nodes.toArray(RouteNode[]::new)));
        play(offer(2, false, "s", "a", nodes.toArray(RouteNode[]::new)));

        client.getConnection().sendCommand("line");
        pump(() -> chat().contains("发现更快的线路【乙】，是否切换？"), 30000);
        // Both nodes were pinged at least 9 times before the offer.
        assertTrue(fast.pings.get() >= 9 && slow.pings.get() >= 9, "both nodes pinged");
        // The choice runs on a 120 s boss-bar countdown, which is removed once answered.
        assertEquals(List.of("请在120秒内做出选择。"), bossBars());
        Component buttons = client.gui.getChat().messages().stream().filter(line -> line.getString().equals("【是】 【否】")).findFirst().orElseThrow();
        assertTrue(client.gui.getChat().click(buttons, "【是】"));
        // Clicking yes sends a manual claim for b.
        LineMessages.PolicyClaim claim = (LineMessages.PolicyClaim) sent().getLast();
        assertEquals("b", claim.nodeId());
        assertTrue(claim.manual());
        assertEquals(List.of(), bossBars());

        // A refused claim tells the player to measure again.
        play(new LineMessages.ClaimResult(claim.requestId(), false, "b"));
        assertTrue(chat().contains("目标线路已变化或暂不可切换，请重新输入 /line 测速。"));

        client.gui.getChat().messages().clear();
        client.getConnection().sendCommand("line");
        pump(() -> chat().contains("发现更快的线路【乙】，是否切换？"), 30000);
        int before = sent().size();
        // Declining with /line false sends nothing to the server.
        client.getConnection().sendCommand("line false");
        assertTrue(chat().contains("已拒绝此次线路更换请求"));
        assertEquals(List.of(), bossBars());
        assertEquals(before, sent().size());
    }

    @Test
    @Order(5)
    void lineStatusAndReloadGoToTheServer() {
        join("test.line-host.example:25565", offer(1, false, "", "a", node("a", "甲", "127.0.0.1:25566")));
        client.getConnection().sendCommand("line status");
        client.getConnection().sendCommand("line reload");
        client.leaveServer();
        client.joinServer(new ServerData("other", "play.other.example"));
        client.getConnection().sendCommand("line");
        // status and reload go to the server unchanged. So does plain /line on a server that is
        // not an own one.
        assertEquals(List.of("line status", "line reload", "line"), Minecraft.SENT.stream()
                .filter(ServerboundChatCommandPacket.class::isInstance).map(p -> ((ServerboundChatCommandPacket) p).command()).toList());
    }

    @Test
    @Order(6)
    void managedTransferKeepsTheScopeAndTheEntryHostProbesInRounds() throws Exception {
        LoopbackStatusServer first = node(0), second = node(0);
        // x.daldevel.cn is an own host, and the offer's only node is the entry host.
        connect("x.daldevel.cn:25565", false);
        ClientConfigurationPacketListener listener = configuration();
        config(listener, offer(1, false, "", "", node("main", "入口", "main.entry.example:25566")));
        pump(() -> !sent().isEmpty(), 3000);
        // TransferScreenMixin: the transfer packet, then onDisconnect of a transferring listener
        ServerDnsScope.transfer("main.entry.example", 25566);
        assertTrue(LineSession.smoothTransfer(true, "disconnect.transfer"), "正在重定向至最优线路");
        client.leaveServer();

        // The transferred connection stays in scope: it is own, it counts as the entry, and the
        // DNS scope admits its host.
        connect("main.entry.example:25566", true);
        assertTrue(LineSession.isOwnConnection() && LineSession.isEntry());
        assertTrue(ServerDnsScope.allows("main.entry.example", 25566));
        Minecraft.SENT.clear();
        listener = configuration();
        // An initial offer at the entry host is answered with a keepalive first, then probes of
        // both nodes, then a SELECTED result.
        config(listener, offer(2, true, "", "", node("b", "乙", "127.0.0.1:" + first.port()), node("c", "丙", "127.0.0.1:" + second.port())));
        pump(() -> sent().stream().anyMatch(LineMessages.InitialResult.class::isInstance), 10000);
        assertEquals(new LineMessages.SelectionKeepalive(2), sent().getFirst());
        LineMessages.InitialResult result = (LineMessages.InitialResult) sent().getLast();
        assertEquals(LineMessages.InitialResult.SELECTED, result.outcome());
        // Candidates are compared sorted, so only the set is checked.
        assertEquals(List.of("b", "c"), result.candidates().stream().sorted().toList());
    }

    @Test
    @Order(7)
    void serverNamesResolveThroughDohAndOtherNamesAreLeftToVanilla() {
        // the first TLS handshake of this JVM's DoH client is slow on a loaded machine: one lookup warms it
        DohTransport.request(IndependentDns.PROVIDERS.getFirst(), DnsMessage.query("warm.daldevel.cn", 1, 1)).handle((bytes, error) -> null).join();
        // The SRV record gives port 25570 and target edge; edge's CNAME leads to real's A record,
        // 127.0.0.1.
        Optional<ResolvedServerAddress> resolved = ScopedServerDns.resolve(new ServerAddress("play.daldevel.cn", 25565));
        assertEquals(new InetSocketAddress("127.0.0.1", 25570), new InetSocketAddress(
                resolved.orElseThrow().asInetSocketAddress().getAddress().getHostAddress(), resolved.get().asInetSocketAddress().getPort()));
        // Names outside the scope give null, which leaves resolution to vanilla.
        assertNull(ScopedServerDns.resolve(new ServerAddress("play.other.example", 25565)));
    }

    @Test
    @Order(8)
    void resourcePacksKeptAcrossATransferAreAnsweredByTheModItself() throws Exception {
        String scope = "ab".repeat(32);
        UUID nonce = UUID.randomUUID();
        // Each fingerprint holds the pack id, url, a 40-character SHA-1 and whether the pack is
        // required.
        List<LineMessages.PackFingerprint> packs = List.of(
                new LineMessages.PackFingerprint(new UUID(1, 1), "https://packs.line-host.example/a.zip", "a".repeat(40), true),
                new LineMessages.PackFingerprint(new UUID(2, 2), "https://packs.line-host.example/b.zip", "b".repeat(40), false));
        join("test.line-host.example:25565", offer(1, false, "", "a", node("a", "甲", "127.0.0.1:25566")));
        Connection first = client.getConnection().getConnection();
        // After SCOPE alone, pushes on the first connection are left to the game.
        play(new LineMessages.PackContext(UUID.randomUUID(), scope, LineMessages.PackContext.SCOPE, 10000, false, List.of()));
        for (LineMessages.PackFingerprint pack : packs) assertFalse(push(first, pack));
        // PREPARE carries the nonce and both packs before the transfer. RESTORE with the same
        // nonce and scope on the next connection lets the mod answer.
        play(new LineMessages.PackContext(nonce, scope, LineMessages.PackContext.PREPARE, 10000, true, packs));
        // TransferScreenMixin: the transfer packet, then onDisconnect of the transferring listener
        PackContinuityClient.transfer(first);
        PackContinuityClient.disconnected(first, true);

        join("test.line-host.example:25565", offer(2, false, "", "a", node("a", "甲", "127.0.0.1:25566")));
        Connection second = client.getConnection().getConnection();
        play(new LineMessages.PackContext(nonce, scope, LineMessages.PackContext.RESTORE, 10000, true, packs));
        Minecraft.SENT.clear();
        // The mod answers each push with accepted, downloaded and loaded, pack by pack in order,
        // and sends nothing else.
        for (LineMessages.PackFingerprint pack : packs) assertTrue(push(second, pack));
        List<Object> answers = new ArrayList<>();
        for (LineMessages.PackFingerprint pack : packs) {
            for (ServerboundResourcePackPacket.Action step : List.of(ServerboundResourcePackPacket.Action.ACCEPTED,
                    ServerboundResourcePackPacket.Action.DOWNLOADED, ServerboundResourcePackPacket.Action.SUCCESSFULLY_LOADED)) {
                answers.add(new ServerboundResourcePackPacket(pack.id(), step));
            }
        }
        assertEquals(answers, Minecraft.SENT);
    }

    @Test
    @Order(9)
    void sessionLogHoldsEventsAfterItsHeaderAndIsRemovedOnClose() throws Exception {
        Path log = GAME.resolve("logs/meowline-session.jsonl");
        connect("test.line-host.example:25565", false);
        config(configuration(), offer(4, false, "", "a", node("a", "甲", "127.0.0.1:25566")));
        // Waits until the configured offer has been logged.
        pump(() -> {
            try { return Files.readString(log).contains("\"authenticated_directory_received\""); } catch (IOException e) { return false; }
        }, 5000);
        // The first line is the header, and events follow it.
        assertEquals("{\"component\":\"meowline-session\",\"schema\":1,\"version\":\"1.1.19\"}", Files.readAllLines(log).getFirst());
        // Stopping the client deletes the log.
        client.stop();
        assertFalse(Files.exists(log));
    }

    // --- the game's and the servers' part ---

    /** What ConnectScreenMixin does when the connect screen starts a connection. */
    private static void connect(String address, boolean transfer) {
        // Same steps, in the same order, as the mixin: scope DNS to the host, clear the last
        // server's state, then start the session.
        ServerAddress parsed = ServerAddress.parseString(address);
        ServerDnsScope.plan(parsed.getHost(), parsed.getPort(), transfer);
        LineClient.clearServerState();
        LineSession.begin(parsed, new ServerData(address, address), transfer);
    }

    private static Connection wire() {
        // A netty channel with no socket.
        return new Connection(new EmbeddedChannel());
    }

    private static ClientConfigurationPacketListener configuration() {
        return ClientConfigurationPacketListenerImpl.start(client, wire(), new ServerData("s", "s"));
    }

    /** Connect, configure with the server's messages, then enter play with the line channel advertised. */
    private static void join(String address, LineMessages.Message... configuration) {
        client.leaveServer();
        connect(address, false);
        ClientConfigurationPacketListener listener = configuration();
        for (LineMessages.Message message : configuration) config(listener, message);
        pump(LineSession::isManaged, 3000);
        // Clears the configuration traffic, so sent() after join starts with the play messages.
        Minecraft.SENT.clear();
        // The line channel is advertised before joining.
        ClientPlayNetworking.advertise(LinePayload.ID);
        client.joinServer(new ServerData("s", address));
    }

    /** A resource-pack push: TransferScreenMixin offers it to the mod (true: the mod answered, the game's handling is
     *  cancelled), else the game loads it and PackResponseMixin sees each answer. */
    private static boolean push(Connection connection, LineMessages.PackFingerprint pack) throws Exception {
        if (PackContinuityClient.offer(connection, new ClientboundResourcePackPushPacket(pack.id(), pack.url(), pack.sha1(), pack.required(), Optional.empty()))) return true;
        // Only packets sent after this push go to the response hook.
        int from = Minecraft.SENT.size();
        client.getDownloadedPackSource().pushPack(pack.id(), pack.url(), pack.sha1(), connection);
        for (Object sent : Minecraft.SENT.subList(from, Minecraft.SENT.size())) {
            if (sent instanceof ServerboundResourcePackPacket response) PackContinuityClient.response(connection, response);
        }
        return false;
    }

    private static void config(ClientConfigurationPacketListener listener, LineMessages.Message message) {
        ClientConfigurationNetworking.receive(listener, LinePayload.ID, Unpooled.wrappedBuffer(LineMessages.encode(message)));
    }

    private static void play(LineMessages.Message message) {
        ClientPlayNetworking.receive(LinePayload.ID, Unpooled.wrappedBuffer(LineMessages.encode(message)));
        // Scheduled handler work runs before the caller checks.
        client.runTasks();
    }

    private static LineMessages.Offer offer(long id, boolean initial, String signature, String current, RouteNode... nodes) {
        return new LineMessages.Offer(id, initial, signature, current, List.of(nodes), Map.of());
    }

    private static RouteNode node(String id, String name, String address) {
        return new RouteNode(id, name, 0, address, 0, true, "UNKNOWN");
    }

    private static LoopbackStatusServer node(long delayMillis) throws InterruptedException {
        // A status server on a free loopback port that delays its answers by delayMillis. It is
        // kept in NODES so stop() closes it.
        LoopbackStatusServer server = LoopbackStatusServer.start(delayMillis);
        NODES.add(server);
        return server;
    }

    private static List<LineMessages.Message> sent() {
        // Only the line channel's payloads, decoded; other packets are skipped.
        return Minecraft.SENT.stream().filter(LinePayload.class::isInstance).map(p -> LineMessages.read(((LinePayload) p).bytes())).toList();
    }

    private static List<String> chat() {
        return client.gui.getChat().messages().stream().map(Component::getString).toList();
    }

    private static List<String> bossBars() {
        return client.gui.hud.getBossOverlay().events().values().stream().map(bar -> bar.name().getString()).toList();
    }

    private static <T> T await(CompletableFuture<T> future) {
        // The future must finish within 5 s of ticking. join then returns its value or rethrows
        // its failure.
        pump(future::isDone, 5000);
        return future.join();
    }

    /** Ticks the game (20 a second) until the condition holds. */
    private static void pump(BooleanSupplier until, long millis) {
        // The condition is checked before each tick, so a condition already met returns at once. A
        // timeout lists what was sent and said.
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; sent " + sent() + ", chat " + chat());
            client.tick();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // --- a DoH provider on loopback (RFC 8484 POST), with a certificate for doh.test that this JVM trusts ---

    private static void startDoh() throws Exception {
        Path keys = GAME.resolve("doh.p12"), trust = GAME.resolve("trust.p12"), cert = GAME.resolve("doh.crt");
        // keytool refuses an alias that already exists, so files from a previous run are deleted
        // first.
        for (Path file : List.of(keys, trust, cert)) Files.deleteIfExists(file);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // An EC key for doh.test, valid 2 days, with a matching DNS SAN so hostname checks pass.
        keytool(keytool, "-genkeypair", "-alias", "doh", "-keyalg", "EC", "-dname", "CN=doh.test", "-ext", "SAN=dns:doh.test",
                "-validity", "2", "-keystore", keys.toString(), "-storepass", "changeit", "-storetype", "PKCS12");
        keytool(keytool, "-exportcert", "-alias", "doh", "-keystore", keys.toString(), "-storepass", "changeit", "-file", cert.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "doh", "-file", cert.toString(), "-keystore", trust.toString(),
                "-storepass", "changeit", "-storetype", "PKCS12");
        // The trust store holding just this certificate becomes the JVM default.
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        javax.net.ssl.TrustManagerFactory trusted = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        // The server's own context trusts the same store.
        trusted.init(KeyStore.getInstance(trust.toFile(), "changeit".toCharArray()));
        tls.init(managers.getKeyManagers(), trusted.getTrustManagers(), null);
        // Port 0 picks a free port; the real one is read back below.
        doh = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        doh.setHttpsConfigurator(new HttpsConfigurator(tls));
        doh.createContext("/dns-query", exchange -> {
            byte[] answer = answer(exchange.getRequestBody().readAllBytes());
            exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
            // The length is known up front, so the body goes out with a fixed length.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            // close completes the exchange.
            exchange.close();
        });
        // A thread pool lets lookups run in parallel rather than one at a time on the dispatcher
        // thread.
        doh.setExecutor(Executors.newCachedThreadPool());
        doh.start();
        // one handshake first, so the first lookup does not pay for a cold TLS start on this shared machine
        try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", doh.getAddress().getPort())) {
            socket.startHandshake();
        }
        String provider = "doh.test@127.0.0.1:" + doh.getAddress().getPort();
        // Two provider entries of the form name@address:port, both this server. The name matches
        // the certificate.
        System.setProperty("daldevel.line.doh", provider + "," + provider);
    }

    private static void keytool(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is kept for the failure message.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(output);
    }

    /** The zone: an SRV record for play.daldevel.cn pointing at edge, a CNAME from edge to real, and real's A record. */
    private static byte[] answer(byte[] query) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(query));
        // The query id is echoed in the answer. The other 10 header bytes, flags and counts, are
        // skipped.
        int id = in.readUnsignedShort();
        in.skipBytes(10);
        StringBuilder name = new StringBuilder();
        // The question name: length-prefixed labels up to a zero length.
        for (int length; (length = in.readUnsignedByte()) > 0; ) name.append(name.isEmpty() ? "" : ".").append(new String(in.readNBytes(length)));
        int type = in.readUnsignedShort();
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count = 0;
        String owner = name.toString();
        // Type 33 is SRV, with data priority 0, weight 0, port 25570 and target edge.daldevel.cn.
        if (type == 33 && owner.equals("_minecraft._tcp.play.daldevel.cn")) {
            ByteArrayOutputStream srv = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(srv);
            data.writeShort(0); data.writeShort(0); data.writeShort(25570); data.write(labels("edge.daldevel.cn"));
            record(records, owner, 33, srv.toByteArray()); count++;
        } else if ((type == 1 || type == 28) && owner.equals("edge.daldevel.cn")) {
            record(records, owner, 5, labels("real.daldevel.cn")); count++;
            if (type == 1) { record(records, "real.daldevel.cn", 1, new byte[] {127, 0, 0, 1}); count++; }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(out);
        // 0x8183 is a response with rcode 3, no such name, for empty answers outside daldevel.cn.
        // 0x8180 is a no-error response, which names in the zone get even with no record of the
        // asked type.
        header.writeShort(id); header.writeShort(count == 0 && !owner.endsWith("daldevel.cn") ? 0x8183 : 0x8180);
        // One question, count answers, and no authority or additional records. The question is
        // echoed with class 1 (IN).
        header.writeShort(1); header.writeShort(count); header.writeShort(0); header.writeShort(0);
        header.write(labels(owner)); header.writeShort(type); header.writeShort(1);
        header.write(records.toByteArray());
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, String owner, int type, byte[] data) throws IOException {
        DataOutputStream record = new DataOutputStream(out);
        // Each record holds the owner, type, class IN, TTL 60, data length and data.
        record.write(labels(owner)); record.writeShort(type); record.writeShort(1); record.writeInt(60);
        record.writeShort(data.length); record.write(data);
    }

    private static byte[] labels(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Labels are uncompressed, and each length is a character count, so names must be ASCII.
        for (String label : name.split("\\.")) { out.write(label.length()); out.writeBytes(label.getBytes()); }
        out.write(0);
        return out.toByteArray();
    }
}
