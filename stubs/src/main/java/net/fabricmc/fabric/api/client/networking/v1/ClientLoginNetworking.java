// Stand-in for Fabric API's ClientLoginNetworking: login query receivers; host-side a query arrives and is answered.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class ClientLoginNetworking {
    private static final Map<Identifier, LoginQueryRequestHandler> RECEIVERS = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface LoginQueryRequestHandler {
        /** The answer's body, or null when the query is not understood. */
        CompletableFuture<FriendlyByteBuf> receive(Minecraft client, ClientHandshakePacketListenerImpl handler, FriendlyByteBuf buf,
                Consumer<ChannelFutureListener> callbacksConsumer);
    }

    public static boolean registerGlobalReceiver(Identifier channel, LoginQueryRequestHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** Host side: the server sends a login query on the channel; returns the answer the client gives (null: not understood). */
    public static CompletableFuture<FriendlyByteBuf> receive(Connection connection, Identifier channel, ByteBuf body) {
        LoginQueryRequestHandler handler = RECEIVERS.get(channel);
        if (handler == null) return CompletableFuture.completedFuture(null);
        // Listeners passed to callbacksConsumer are dropped; Fabric API attaches them to sending
        // the reply.
        return handler.receive(Minecraft.getInstance(), new ClientHandshakePacketListenerImpl(connection), new FriendlyByteBuf(body), listener -> { });
    }

    private ClientLoginNetworking() {
    }
}
