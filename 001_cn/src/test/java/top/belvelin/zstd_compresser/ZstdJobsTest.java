package top.belvelin.zstd_compresser;

import static org.junit.jupiter.api.Assertions.*;

import com.renroren.mcvaddon.ServerScope;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.local.LocalChannel;
import io.netty.handler.codec.DecoderException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import top.belvelin.zstd_compresser.mixin.MixinConnectionLogin;

/**
 * One client is booted for the whole class, so config, key state and traffic stats carry over
 * between tests.
 */
class ZstdJobsTest {
    static Minecraft client;

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        // The game runs in its directory; config/ is read relative to it (here the test's working directory).
        Files.createDirectories(Path.of("config"));
        // Written before boot so the mod starts with debug on, which the first test expects along
        // with a DEBUG logger level.
        Files.writeString(Path.of("config", "zstd_compresser.yml"), "debug: true\n");
        client = Main.boot(gameDir);
    }

    @Test
    void modStartsWithNativeConfigAndKey(@TempDir Path dir) throws Exception {
        assertTrue(Zstd_compresser.nativeAvailable);
        assertTrue(ZstdConfig.INSTANCE.debug);
        assertEquals(Level.DEBUG, LogManager.getLogger(Zstd_compresser.MOD_ID).getLevel());
        assertTrue(KeyMappingHelper.registered().contains(ZstdKeyMappings.TOGGLE_HUD));

        // No file exists here: load writes one with debug false and applies it.
        Path missing = dir.resolve("config/zstd_compresser.yml");
        ZstdConfig.load(missing);
        assertTrue(Files.readString(missing).contains("debug: false"));
        assertFalse(ZstdConfig.INSTANCE.debug);
        // Broken YAML must not throw out of load, and debug must stay false.
        Files.writeString(missing, "debug: [unclosed");
        ZstdConfig.load(missing);
        assertFalse(ZstdConfig.INSTANCE.debug);
    }

    /** The login mixin, as Mixin would merge it into Connection: what it sends is kept. */
    static class Wire extends MixinConnectionLogin {
        final List<Packet<?>> sent = new ArrayList<>();

        /**
         * The mixin reads the pipeline through its channel field, so the embedded channel is set
         * there by reflection.
         */
        Wire(EmbeddedChannel channel) throws Exception {
            var field = MixinConnectionLogin.class.getDeclaredField("channel");
            field.setAccessible(true);
            field.set(this, channel);
        }

        @Override public void send(Packet<?> p) { sent.add(p); }

        /**
         * Every declared method with this name is invoked with the same arguments, so an overload
         * taking other parameters would fail in invoke.
         */
        void call(String name, Object... args) throws Exception {
            for (Method m : MixinConnectionLogin.class.getDeclaredMethods()) {
                if (!m.getName().equals(name)) continue;
                m.setAccessible(true);
                m.invoke(this, args);
            }
        }

        void query(int id, net.minecraft.resources.Identifier channel, ByteBuf body) throws Exception {
            byte[] bytes = new byte[body.readableBytes()];
            body.readBytes(bytes);
            // negotiate gets a null first argument, the query packet and a cancellable
            // CallbackInfo.
            call("negotiate", null, new ClientboundCustomQueryPacket(id, new ZstdLoginPayload(channel, bytes)), new CallbackInfo("negotiate", true));
        }

        /**
         * Returns null when the answer has no payload, which is how a declined query looks.
         */
        ByteBuf answer(int i) {
            ByteBuf out = Unpooled.buffer();
            var payload = ((ServerboundCustomQueryAnswerPacket) sent.get(i)).payload();
            if (payload == null) return null;
            payload.write(new FriendlyByteBuf(out));
            return out;
        }
    }

    /**
     * Only the handler names matter: activation looks up "compress" and replaces it.
     */
    static EmbeddedChannel vanillaChannel() {
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast("decompress", new ChannelHandlerAdapter() { });
        channel.pipeline().addLast("compress", new ChannelHandlerAdapter() { });
        return channel;
    }

    @Test
    void serverCommitSwapsVanillaCompression() throws Exception {
        EmbeddedChannel channel = vanillaChannel();
        Wire wire = new Wire(channel);
        // The host is followed by NUL-separated fields and is still accepted as in scope.
        wire.call("ownHandshake", new ClientIntentionPacket(774, "play.line-host.example\0FML3\0", 25565, ClientIntent.LOGIN), null, true, null);
        assertTrue(channel.attr(ServerScope.ALLOWED).get());

        // The answer repeats the query's leading int and adds two bytes.
        wire.query(7, ZstdLoginPayload.ID, Unpooled.buffer().writeInt(4).writeLong(0).writeLong(0).writeByte(0));
        ByteBuf answer = wire.answer(0);
        assertEquals(7, ((ServerboundCustomQueryAnswerPacket) wire.sent.get(0)).transactionId());
        assertEquals(4, answer.readInt());
        assertEquals(2, answer.readByte());
        assertEquals(2, answer.readByte());
        // After the first query the channel is only negotiating, and vanilla compression stays in
        // place.
        assertEquals(ZstdChannelManager.TransportState.NEGOTIATING, channel.attr(ZstdChannelManager.ZSTD_STATE).get());
        assertNotNull(channel.pipeline().get("compress"));

        // COMMIT gets no answer (still one sent packet) but swaps the pipeline to zstd in
        // passthrough mode.
        wire.query(8, ZstdLoginPayload.COMMIT, Unpooled.buffer().writeInt(4));
        assertEquals(1, wire.sent.size());
        assertNull(channel.pipeline().get("compress"));
        assertInstanceOf(ZstdBatchEncoder.class, channel.pipeline().get("zstd_encoder"));
        assertInstanceOf(ZstdBatchDecoder.class, channel.pipeline().get("zstd_decoder"));
        assertEquals(ZstdChannelManager.TransportState.ZSTD_ACTIVE, channel.attr(ZstdChannelManager.ZSTD_STATE).get());
        assertEquals(ZstdChannelManager.TransportMode.PASSTHROUGH, channel.attr(ZstdChannelManager.ZSTD_MODE).get());
    }

    @Test
    void negotiationDeclinesWhatItCannotDo() throws Exception {
        EmbeddedChannel status = vanillaChannel();
        Wire probe = new Wire(status);
        // A STATUS handshake is out of scope, so the query gets no answer at all and is left to
        // vanilla.
        probe.call("ownHandshake", new ClientIntentionPacket(774, "play.line-host.example", 25565, ClientIntent.STATUS), null, true, null);
        probe.query(1, ZstdLoginPayload.ID, Unpooled.buffer().writeInt(4).writeLong(0).writeLong(0).writeByte(0));
        assertTrue(probe.sent.isEmpty(), "not in scope: left to vanilla");

        EmbeddedChannel channel = vanillaChannel();
        Wire wire = new Wire(channel);
        wire.call("ownHandshake", new ClientIntentionPacket(774, "play.line-host.example", 25565, ClientIntent.LOGIN), null, true, null);
        // A leading int of 3 and a nonzero first long are each declined. The COMMIT that follows
        // is answered with an empty payload and leaves the channel plain.
        wire.query(2, ZstdLoginPayload.ID, Unpooled.buffer().writeInt(3).writeLong(0).writeLong(0).writeByte(0));
        wire.query(3, ZstdLoginPayload.ID, Unpooled.buffer().writeInt(4).writeLong(1).writeLong(0).writeByte(0));
        wire.query(4, ZstdLoginPayload.COMMIT, Unpooled.buffer().writeInt(4));
        assertEquals(3, wire.sent.size());
        for (int i = 0; i < 3; i++) assertNull(wire.answer(i));
        assertEquals(ZstdChannelManager.TransportState.PLAIN, channel.attr(ZstdChannelManager.ZSTD_STATE).get());
        assertNotNull(channel.pipeline().get("compress"));
    }

    @Test
    void activateRefusesWithoutVanillaCompressionOrOffTheEventLoop() throws Exception {
        EmbeddedChannel bare = new EmbeddedChannel();
        bare.attr(ZstdChannelManager.KEY).set(new ZstdChannelManager(4));
        // Without a "compress" handler, activate throws.
        assertThrows(IllegalStateException.class, () -> ZstdTransport.activate(bare));

        DefaultEventLoopGroup loop = new DefaultEventLoopGroup(1);
        try {
            LocalChannel channel = new LocalChannel();
            loop.register(channel).sync();
            channel.pipeline().addLast("decompress", new ChannelHandlerAdapter() { });
            channel.pipeline().addLast("compress", new ChannelHandlerAdapter() { });
            channel.attr(ZstdChannelManager.KEY).set(new ZstdChannelManager(4));
            // From the test thread (off the event loop) activate throws; the same call submitted
            // to the loop succeeds.
            assertThrows(IllegalStateException.class, () -> ZstdTransport.activate(channel));
            channel.eventLoop().submit(() -> ZstdTransport.activate(channel)).sync();
            assertNotNull(channel.pipeline().get("zstd_encoder"));
        } finally {
            loop.shutdownGracefully().sync();
        }
    }

    /** A client channel and a server channel, each with its own manager and zstd handler. */
    static EmbeddedChannel zstd(io.netty.channel.ChannelHandler handler) {
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.attr(ZstdChannelManager.KEY).set(new ZstdChannelManager(4));
        channel.pipeline().addLast(handler);
        return channel;
    }

    @Test
    void batchesCrossTheSwappedPipelineAsOneStream() {
        // Batches go in order through one encoder and one decoder. Sizes grow: batch 0 is 8 chars
        // × 50 = 400, batch 4 is 8 × 450 = 3600, and each frame must be smaller than its text.
        EmbeddedChannel client = zstd(new ZstdBatchEncoder());
        EmbeddedChannel server = zstd(new ZstdBatchDecoder());
        for (int i = 0; i < 5; i++) {
            String text = ("batch " + i + " ").repeat(50 + i * 100);
            client.writeOutbound(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
            ByteBuf frame = client.readOutbound();
            assertTrue(frame.readableBytes() < text.length());
            server.writeInbound(frame);
            ByteBuf out = server.readInbound();
            assertEquals(text, out.toString(StandardCharsets.UTF_8));
        }
    }

    @Test
    void damagedOrOversizedFramesAreRefused() {
        EmbeddedChannel damaged = zstd(new ZstdBatchDecoder());
        ByteBuf garbage = Unpooled.buffer();
        new FriendlyByteBuf(garbage).writeVarInt(16);
        // A length prefix of 16 followed by bytes that do not form a valid frame must fail
        // decoding.
        garbage.writeBytes(new byte[]{0x28, (byte) 0xB5, 0x2F, (byte) 0xFD, 0, 0x50, 1, 2, 3, 4});
        assertThrows(DecoderException.class, () -> damaged.writeInbound(garbage));

        EmbeddedChannel client = zstd(new ZstdBatchEncoder());
        client.writeOutbound(Unpooled.wrappedBuffer(new byte[64]));
        ByteBuf frame = client.readOutbound();
        // Drops the encoder's own length prefix and declares 9 × 1024 × 1024 = 9,437,184 bytes
        // instead, which the decoder must reject.
        new FriendlyByteBuf(frame).readVarInt();
        ByteBuf oversized = Unpooled.buffer();
        new FriendlyByteBuf(oversized).writeVarInt(9 * 1024 * 1024);
        oversized.writeBytes(frame);
        assertThrows(DecoderException.class, () -> zstd(new ZstdBatchDecoder()).writeInbound(oversized));
    }

    @Test
    void hudShowsTrafficTogglesAndFollowsScope() {
        // This first capture clears earlier traffic out of the window.
        ZstdStatsData.captureTabStats(1);
        EmbeddedChannel sender = zstd(new ZstdBatchEncoder());
        EmbeddedChannel receiver = zstd(new ZstdBatchDecoder());
        // 40,000 bytes in a 1 s window shows as 40000 / 1024 ≈ 39.1 KiB/s in each direction.
        sender.writeOutbound(Unpooled.wrappedBuffer(new byte[40_000]));
        receiver.writeInbound((ByteBuf) sender.readOutbound());
        String[] lines = ZstdStatsData.captureTabStats(1).split("\\|");
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("ZSTD ↑") && lines[0].contains("raw 39.1 KiB/s"), lines[0]);
        assertTrue(lines[1].startsWith("ZSTD ↓") && lines[1].contains("raw 39.1 KiB/s"), lines[1]);
        // With no traffic since the last capture, the capture returns null.
        assertNull(ZstdStatsData.captureTabStats(1), "nothing new");

        boolean before = ZstdConfig.hudEnabledRuntime;
        // The click only takes effect on the next client tick.
        ZstdKeyMappings.TOGGLE_HUD.click();
        client.tick();
        assertEquals(!before, ZstdConfig.hudEnabledRuntime);

        assertTrue(ServerScope.allows("play.line-host.example", 25565));
        assertFalse(ServerScope.allows("play.other.example", 25565));
        var own = client.joinServer(new ServerData("DaldeVel", "play.line-host.example:25565"));
        assertTrue(ServerScope.active());
        ServerScope.bind(own, "play.line-host.example:25565");
        ServerScope.clear(own);
        // A second clear leaves the scope inactive and does not throw.
        ServerScope.clear(own);
        assertFalse(ServerScope.active(), "cleared on leave");
        client.joinServer(new ServerData("Other", "play.other.example"));
        assertFalse(ServerScope.active());
        client.leaveServer();
    }
}
