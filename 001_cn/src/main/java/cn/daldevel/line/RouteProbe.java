/*
 * Measures round-trip latency to a server by opening a client connection, requesting its status,
 * then sending a ping whose payload is a nanoTime stamp and timing the matching pong. Every
 * failure path completes the result with -1, never exceptionally. The address overload resolves
 * through a private RouteResolver and feeds the resolution-future overload, which starts the
 * endpoint overload once an address is known. The shared TIMER drives both the timeouts and the 25
 * ms connection ticks. The recorder hears one outcome string per probe: "OK", or the last stage
 * reached, or a resolution failure code.
 */
package cn.daldevel.line;

import io.netty.channel.ChannelFuture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;
import net.minecraft.network.protocol.ping.ServerboundPingRequestPacket;
import net.minecraft.network.protocol.status.ClientStatusPacketListener;
import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket;
import net.minecraft.network.protocol.status.ServerboundStatusRequestPacket;
import net.minecraft.server.network.EventLoopGroupHolder;

final class RouteProbe {
    /**
     * Two daemon threads, shared with RouteResolver as its default timer; daemon threads do not
     * keep the JVM alive, and the remove-on-cancel policy drops cancelled timeouts from the queue
     * at once instead of leaving them until their delay runs out.
     */
    static final ScheduledExecutorService TIMER = timer();

    private static ScheduledExecutorService timer() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2, task -> {
            Thread thread = new Thread(task, "DaldeVel-Line-Timer");
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private RouteProbe() {
    }

    /**
     * Same probe with a recorder that discards every stage.
     */
    static CompletableFuture<Long> ping(String address, int timeout) {
        return ping(address, timeout, stage -> {
        });
    }

    static CompletableFuture<Long> ping(String address, int timeout, Consumer<String> recorder) {
        // The resolver uses round 0 and the node label "direct", and resolution gets at most 1500
        // ms: a timeout of 3000 gives DNS 1500 ms, while the connection probe still gets the full
        // 3000 ms once resolution is done.
        RouteResolver resolver = new RouteResolver(0L);
        CompletableFuture<RouteResolver.Endpoint> resolution = resolver.resolve(
                address, "direct", Math.min(timeout, 1500));
        CompletableFuture<Long> result = ping(resolution, timeout, recorder);
        // The resolver belongs to this call alone; closing it cancels a resolution still in flight
        // and empties its cache.
        result.whenComplete((ignored, error) -> resolver.close());
        return result;
    }

    static CompletableFuture<Long> ping(CompletableFuture<RouteResolver.Endpoint> resolution,
                                         int timeout, Consumer<String> recorder) {
        CompletableFuture<Long> result = new CompletableFuture<>();
        // Holds the endpoint probe once it starts, so that completing or cancelling the outer
        // result from outside pushes -1 into the inner probe and triggers its cleanup.
        AtomicReference<CompletableFuture<Long>> active = new AtomicReference<>();
        result.whenComplete((ignored, error) -> {
            CompletableFuture<Long> pending = active.get();
            if (pending != null && !pending.isDone()) {
                pending.complete(-1L);
            }
        });
        resolution.whenComplete((endpoint, error) -> {
            // The caller may already have completed the result, in which case no connection is
            // opened.
            if (result.isDone()) {
                return;
            }
            if (error != null) {
                // Resolution failed, so no endpoint probe will record anything; the resolver's
                // failure code is the only stage reported.
                recordSafely(recorder, RouteResolver.failure(error));
                result.complete(-1L);
                return;
            }
            try {
                CompletableFuture<Long> probe = ping(endpoint, timeout, recorder);
                active.set(probe);
                // Closes a race: the outer result may have completed after the check above but
                // before active was set, when the callback at the top read null.
                if (result.isDone()) {
                    probe.complete(-1L);
                }
                // An exceptional inner completion collapses to -1, so callers only ever see a
                // number.
                probe.whenComplete((value, pingError) ->
                        result.complete(pingError == null ? value : -1L));
            } catch (RuntimeException | LinkageError exception) {
                recordSafely(recorder, "ERROR:" + exception.getClass().getSimpleName());
                result.complete(-1L);
            }
        });
        return result;
    }

    static CompletableFuture<Long> ping(RouteResolver.Endpoint endpoint, int timeout,
                                        Consumer<String> recorder) {
        // Filled in later on the channel's event loop; the cleanup callback reads it to stop the
        // ticking.
        AtomicReference<ScheduledFuture<?>> tickFutureReference = new AtomicReference<>();
        // Last step reached, reported on failure; a timeout prefixes it, so a probe stuck waiting
        // for the status reply reports "TIMEOUT_STATUS".
        AtomicReference<String> stage = new AtomicReference<>("TCP");
        CompletableFuture<Long> result = new CompletableFuture<>();
        AtomicReference<Connection> connectionReference = new AtomicReference<>();
        AtomicReference<ChannelFuture> channelReference = new AtomicReference<>();
        // Scheduled before the connection exists, so the one deadline covers TCP connect, the
        // status exchange and the pong together.
        ScheduledFuture<?> timeoutFuture = TIMER.schedule(() -> {
                    stage.updateAndGet(current -> "TIMEOUT_" + current);
                    result.complete(-1L);
                }, timeout, TimeUnit.MILLISECONDS);
        // Runs once, whichever path completes the result: it stops both timers, records "OK" for a
        // non-negative value and the stage otherwise, and tears down the connection and channel.
        result.whenComplete((value, error) -> {
            timeoutFuture.cancel(false);
            ScheduledFuture<?> tickFuture = tickFutureReference.get();
            if (tickFuture != null) {
                tickFuture.cancel(false);
            }
            recordSafely(recorder, value != null && value >= 0L ? "OK" : stage.get());
            Connection connection = connectionReference.get();
            if (connection != null) {
                connection.disconnect(Component.empty());
            }
            ChannelFuture channelFuture = channelReference.get();
            if (channelFuture != null) {
                // A connect still in progress is cancelled before its channel is closed.
                if (!channelFuture.isDone()) {
                    channelFuture.cancel(false);
                }
                channelFuture.channel().close();
            }
        });
        try {
            Connection connection = new Connection(PacketFlow.CLIENTBOUND);
            connectionReference.set(connection);
            // The timeout may already have fired; cleanup then ran before this connection was
            // stored, so it has to be disconnected here.
            if (result.isDone()) {
                connection.disconnect(Component.empty());
                return result;
            }
            ChannelFuture channelFuture = Connection.connect(
                    endpoint.socket(), EventLoopGroupHolder.remote(true), connection);
            channelReference.set(channelFuture);
            // Same race again, now for the channel: cleanup may have run before channelReference
            // was set.
            if (result.isDone()) {
                channelFuture.cancel(false);
                channelFuture.channel().close();
                return result;
            }
            channelFuture.addListener(future -> {
                if (!future.isSuccess() || result.isDone()) {
                    // The stage is kept when the result is already done, so a timeout's
                    // "TIMEOUT_..." label is not overwritten by the connect error it caused.
                    if (!result.isDone()) {
                        stage.set("TCP_ERROR:" + (future.cause() == null
                                ? "unknown" : future.cause().getClass().getSimpleName()));
                    }
                    result.complete(-1L);
                    connection.disconnect(Component.empty());
                    return;
                }
                // The status handshake and listener setup are moved onto the channel's own event
                // loop.
                channelFuture.channel().eventLoop().execute(() -> {
                    if (result.isDone()) {
                        connection.disconnect(Component.empty());
                        return;
                    }
                    try {
                        stage.set("STATUS");
                        // The handshake carries the endpoint's requested host and port, not the
                        // resolved socket address.
                        connection.initiateServerboundStatusConnection(
                                endpoint.host(), endpoint.port(), new ClientStatusPacketListener() {
                                    // Serves both as the ping payload and as the start time; 0
                                    // means no ping has been sent yet.
                                    private long pingStarted;

                                    @Override
                                    public void handleStatusResponse(
                                            ClientboundStatusResponsePacket response) {
                                        // Only the first status response starts a ping; later ones
                                        // are ignored, so the start time is not reset.
                                        if (pingStarted != 0L) {
                                            return;
                                        }
                                        stage.set("PING");
                                        pingStarted = System.nanoTime();
                                        connection.send(new ServerboundPingRequestPacket(pingStarted));
                                    }

                                    @Override
                                    public void handlePongResponse(
                                            ClientboundPongResponsePacket pong) {
                                        // A pong before any ping, or one echoing a different
                                        // payload, fails the probe rather than giving a false
                                        // time.
                                        if (pingStarted == 0L || pong.time() != pingStarted) {
                                            stage.set("PONG_NONCE_MISMATCH");
                                            result.complete(-1L);
                                            return;
                                        }
                                        // For example, a ping sent at 1,000,000,000 ns and a pong
                                        // at 1,042,500,000 ns give 42 ms, since toMillis
                                        // truncates; the max clamps any negative difference to 0.
                                        result.complete(Math.max(0L, TimeUnit.NANOSECONDS.toMillis(
                                                System.nanoTime() - pingStarted)));
                                    }

                                    @Override
                                    public void onDisconnect(DisconnectionDetails details) {
                                        stage.set("DISCONNECT");
                                        result.complete(-1L);
                                    }

                                    @Override
                                    public boolean isAcceptingMessages() {
                                        // Once the result is done, the listener stops taking
                                        // packets.
                                        return !result.isDone();
                                    }
                                });
                        connection.send(ServerboundStatusRequestPacket.INSTANCE);
                        // Starts at once and repeats every 25 ms, always hopping onto the event
                        // loop before ticking the connection; when the connection is no longer
                        // connected, handleDisconnection runs instead.
                        ScheduledFuture<?> tickFuture = TIMER.scheduleAtFixedRate(() ->
                                channelFuture.channel().eventLoop().execute(() -> {
                                    if (result.isDone()) {
                                        return;
                                    }
                                    try {
                                        if (connection.isConnected()) {
                                            connection.tick();
                                        } else {
                                            connection.handleDisconnection();
                                        }
                                    } catch (RuntimeException exception) {
                                        stage.set("TICK_ERROR:" + exception.getClass().getSimpleName());
                                        result.complete(-1L);
                                    }
                                }),
                                0L, 25L, TimeUnit.MILLISECONDS);
                        tickFutureReference.set(tickFuture);
                        // Cleanup may have run before the tick future was stored; cancelling it
                        // here keeps it from ticking forever.
                        if (result.isDone()) {
                            tickFuture.cancel(false);
                        }
                    } catch (RuntimeException exception) {
                        stage.set("ERROR:" + exception.getClass().getSimpleName());
                        result.complete(-1L);
                    }
                });
            });
        } catch (Exception exception) {
            // Catches synchronous failures while creating or connecting the Connection, before any
            // listener exists.
            stage.set("ERROR:" + exception.getClass().getSimpleName());
            result.complete(-1L);
        }
        return result;
    }

    // A failing recorder must not disturb the probe.
    private static void recordSafely(Consumer<String> recorder, String stage) {
        try {
            recorder.accept(stage);
        } catch (RuntimeException ignored) {
        }
    }
}
