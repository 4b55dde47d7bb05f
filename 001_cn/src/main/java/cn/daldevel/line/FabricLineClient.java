/*
 * Connects the client to a server-driven route selection protocol that travels as one custom
 * payload type through the login, configuration and play phases. Login queries and configuration
 * messages carry a whitelist check, after which the server sends a node directory; the client
 * probes routes through LineClient and returns the answer. Each handler copies what it needs on
 * the network thread, then hops to the client thread and compares the LineSession generation it
 * captured earlier, so replies for a session that has since changed are dropped. The static
 * announcedConnection makes the product announcement go out once per play connection. A client
 * command tree lets the player trigger, reload, inspect or answer the line flow.
 */
package cn.daldevel.line;

import cn.daldevel.line.mixin.CommonConnectionAccessor;

import com.mojang.brigadier.CommandDispatcher;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.Identifier;

import org.slf4j.LoggerFactory;

public final class FabricLineClient implements ClientModInitializer {
    /**
     * Connection that last received the product announcement, compared by reference; it is cleared
     * on disconnect so the next connection is announced again.
     */
    private static Object announcedConnection;

    private static LineMessages.ClientProduct product() {
        // orElseThrow fails with NoSuchElementException if no mod container with this id is
        // loaded.
        String clientVersion = FabricLoader.getInstance().getModContainer("daldevel_client")
                .orElseThrow().getMetadata().getVersion().getFriendlyString();
        return new LineMessages.ClientProduct(clientVersion);
    }

    private static void announceProduct(Object connection) {
        // The connection is recorded only after a send, so a call skipped because the session is
        // unmanaged or the channel is closed can succeed on a later JOIN or Offer.
        if (announcedConnection == connection || !LineSession.isManaged() || !canSend()) return;
        send(LineMessages.encode(product()));
        announcedConnection = connection;
    }

    @Override
    public void onInitializeClient() {
        // Runs before the payload types and receivers are registered, so LineClient is set up
        // before any message can reach it.
        LineClient.prepare();
        RouteDiagnostics.configure(Minecraft.getInstance().gameDirectory.toPath());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> RouteDiagnostics.close());
        // The payload is registered in both directions for configuration and for play, because the
        // receivers and senders below use LinePayload in both phases.
        PayloadTypeRegistry.clientboundConfiguration().register(LinePayload.TYPE, LinePayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(LinePayload.TYPE, LinePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LinePayload.TYPE, LinePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(LinePayload.TYPE, LinePayload.CODEC);
        ClientLoginNetworking.registerGlobalReceiver(
                Identifier.parse(LineMessages.LOGIN_CHANNEL),
                (client, handler, buffer, listenerAdder) -> {
                    // Oversized queries are answered with a null buffer, which Fabric login
                    // networking treats as a query the client does not understand.
                    if (buffer.readableBytes() > LineMessages.MAX_BYTES) return CompletableFuture.completedFuture(null);
                    // The bytes are copied into an array so the work queued on the client thread
                    // does not read from the network buffer.
                    byte[] bytes = new byte[buffer.readableBytes()];
                    buffer.readBytes(bytes);
                    CompletableFuture<FriendlyByteBuf> future = new CompletableFuture<>();
                    // Captured on the network thread; if the session generation moves before the
                    // queued task runs, the query is answered with null.
                    long generation = LineSession.generation();
                    client.execute(() -> {
                        if (generation != LineSession.generation() || !LineSession.isOwnConnection()) {
                            future.complete(null);
                            return;
                        }
                        try {
                            // Only a Ready message produces a reply; any other message, or a parse
                            // that throws RuntimeException, answers null.
                            if (LineMessages.read(bytes) instanceof LineMessages.Ready ready) {
                                LineSession.verifyingWhitelist();
                                RouteDiagnostics.event("whitelist_check_started", "request", ready.requestId(), "generation", generation);
                                LoggerFactory.getLogger("DaldeVelLine")
                                        .info("开始服务器 UUID 白名单验证；此阶段不接收节点目录");
                                String minecraftVersion = FabricLoader.getInstance().getModContainer("minecraft")
                                        .orElseThrow().getMetadata().getVersion().getFriendlyString();
                                // Region detection is asynchronous, and its failure is ignored:
                                // the reply reads ClientRegion.region() afterwards, so it is sent
                                // with whatever region is held. The generation and ownership are
                                // checked again because time has passed.
                                ClientRegion.detect().whenComplete((region, ignored) -> client.execute(() -> {
                                    if (generation != LineSession.generation() || !LineSession.isOwnConnection()) {
                                        future.complete(null);
                                        return;
                                    }
                                    future.complete(new FriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(
                                            LineMessages.encode(new LineMessages.SelectionSupport(
                                                    ready.requestId(), minecraftVersion, ClientRegion.region())))));
                                }));
                            } else {
                                future.complete(null);
                            }
                        } catch (RuntimeException ignored) {
                            future.complete(null);
                        }
                    });
                    return future;
                });
        ClientConfigurationNetworking.registerGlobalReceiver(LinePayload.TYPE, (payload, context) -> {
            long generation = LineSession.generation();
            var configurationListener = context.packetListener();
            // The connection and its listener are kept so later tasks can tell if the
            // configuration phase has ended; once the connection holds a different listener,
            // pending sends are skipped.
            Connection connection = ((CommonConnectionAccessor) configurationListener).meowline$connection();
            context.client().execute(() -> {
                if (generation != LineSession.generation()
                        || !LineSession.isOwnConnection()
                        || connection.getPacketListener() != configurationListener) return;
                try {
                    var message = LineMessages.read(payload.bytes());
                    // On Ready the client announces its product, marks the whitelist as passed,
                    // and 200 ms later echoes the Ready back, but only if the same generation,
                    // connection and listener are still current.
                    if (message instanceof LineMessages.Ready ready) {
                        context.responseSender().sendPacket(new LinePayload(
                                LineMessages.encode(product())));
                        LineSession.whitelistPassed();
                        RouteDiagnostics.event("whitelist_passed", "request", ready.requestId(), "generation", generation);
                        LoggerFactory.getLogger("DaldeVelLine")
                                .info("服务器已确认白名单，准备获取本次会话节点目录");
                        // The delay runs on a common-pool thread, so the send is handed back to
                        // the client thread.
                        CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> context.client().execute(() -> {
                            if (generation == LineSession.generation()
                                    && connection.isConnected()
                                    && connection.getPacketListener() == configurationListener) {
                                context.responseSender().sendPacket(new LinePayload(LineMessages.encode(ready)));
                            }
                        }));
                    } else if (message instanceof LineMessages.PolicyState policy) {
                        LineClient.policy(policy);
                    } else if (message instanceof LineMessages.PackContext packContext) {
                        PackContinuityClient.context(connection, packContext);
                    } else if (message instanceof LineMessages.Offer offer) {
                        // The raw offer bytes go to LineClient.login, whose future yields the
                        // reply bytes once route probing finishes.
                        LineSession.receivedNodes();
                        RouteDiagnostics.event("authenticated_directory_received", "request", offer.requestId(),
                                "generation", generation, "nodes", offer.nodes().size(), "initial", offer.initial());
                        CompletableFuture<byte[]> future =
                                LineClient.login(payload.bytes());
                        // Keep the configuration phase alive until route probing answers
                        java.util.concurrent.ScheduledFuture<?> keepAlive = RouteProbe.TIMER.scheduleAtFixedRate(
                                () -> context.client().execute(() -> {
                                    if (!future.isDone()
                                            && generation == LineSession.generation()
                                            && connection.isConnected()
                                            && connection.getPacketListener() == configurationListener) {
                                        context.responseSender().sendPacket(new LinePayload(LineMessages.encode(
                                                new LineMessages.SelectionKeepalive(offer.requestId()))));
                                    }
                                }), 1, 1, TimeUnit.SECONDS);
                        future.whenComplete((answer, failure) -> {
                            // Cancelled on both success and failure, so the timer stops whatever
                            // the outcome; a failure or null answer sends nothing.
                            keepAlive.cancel(false);
                            context.client().execute(() -> {
                                if (failure != null || answer == null || generation != LineSession.generation()
                                        || !connection.isConnected()
                                        || connection.getPacketListener() != configurationListener) return;
                                RouteDiagnostics.event("authenticated_probe_reply", "generation", generation, "request", offer.requestId());
                                context.responseSender().sendPacket(new LinePayload(answer));
                            });
                        });
                    }
                } catch (RuntimeException ignored) {
                    // Malformed messages are only recorded as a diagnostics event and do not
                    // escape to the networking layer.
                    RouteDiagnostics.event("config_rejected", "reason", "invalid_auth_message");
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(
                LinePayload.TYPE,
                (payload, context) -> {
                    // Taken on the network thread before the hop, so the time passed to
                    // LineClient.receive marks arrival rather than when the client thread got to
                    // it.
                    long received = System.nanoTime();
                    long generation = LineSession.generation();
                    Connection connection = context.player().connection.getConnection();
                    context.client().execute(() -> {
                        // Unlike the configuration handler, play messages are checked only against
                        // the generation, not connection ownership.
                        if (generation != LineSession.generation()) return;
                        try {
                            var message = LineMessages.read(payload.bytes());
                            // Pack context messages bypass LineClient.receive.
                            if (message instanceof LineMessages.PackContext packContext) {
                                PackContinuityClient.context(connection, packContext);
                                return;
                            }
                            LineClient.receive(payload.bytes(), received);
                            // The payload is parsed a second time here. An Offer triggers the
                            // announcement, which does nothing if this connection was already
                            // announced.
                            if (LineMessages.read(payload.bytes()) instanceof LineMessages.Offer) announceProduct(connection);
                        } catch (RuntimeException ignored) {
                            RouteDiagnostics.event("play_rejected", "reason", "invalid_message");
                        }
                    });
                });
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> {
            LineClient.joined(listener.getConnection());
            // If the session is not yet managed or the channel is not yet open on join, nothing is
            // sent and the next Offer retries.
            announceProduct(listener.getConnection());
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            // Cleared so a reconnect, even to a connection equal by reference, is announced again.
            announcedConnection = null;
            LineClient.clearServerState();
        });
        ClientTickEvents.END_CLIENT_TICK.register(LineClient::tick);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
                registerCommands(dispatcher));
    }

    /**
     * Bare "line" starts a manual request when the session is managed; otherwise it forwards
     * "line" to the server as a chat command. "reload", "true" and "false" are offered only while
     * the session is managed, and "status" is always offered. Each handler returns 1 as its
     * command result.
     */
    public static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommands.literal("line")
                .executes(context -> {
                    if (LineSession.isManaged()) {
                        LineClient.requestManual();
                    } else {
                        // With no play connection, for example outside a world, the command does
                        // nothing and still returns 1.
                        var connection = context.getSource().getClient().getConnection();
                        if (connection != null) {
                            connection.getConnection().send(new ServerboundChatCommandPacket("line"));
                        }
                    }
                    return 1;
                })
                .then(ClientCommands.literal("reload")
                        .requires(source -> LineSession.isManaged())
                        .executes(context -> {
                            var connection = context.getSource().getClient().getConnection();
                            if (connection != null) {
                                // Reload is handled by the server, so the client only forwards the
                                // command text.
                                connection.getConnection().send(new ServerboundChatCommandPacket("line reload"));
                            }
                            return 1;
                        }))
                .then(ClientCommands.literal("status")
                        .executes(context -> LineClient.forwardStatus()))
                .then(ClientCommands.literal("true")
                        .requires(source -> LineSession.isManaged())
                        .executes(context -> {
                            LineClient.answer("true");
                            return 1;
                        }))
                .then(ClientCommands.literal("false")
                        .requires(source -> LineSession.isManaged())
                        .executes(context -> {
                            LineClient.answer("false");
                            return 1;
                        })));
    }

    public static boolean canSend() {
        try {
            // A LinkageError means the play networking classes could not be linked at runtime; it
            // is reported as unable to send rather than thrown.
            return ClientPlayNetworking.canSend(LinePayload.TYPE);
        } catch (LinkageError missingPlayBinding) {
            return false;
        }
    }

    public static void send(byte[] payload) {
        // A null payload, or a channel the server has not opened, is dropped with no error.
        if (payload != null && canSend()) {
            ClientPlayNetworking.send(new LinePayload(payload));
        }
    }
}
