// Stand-in for Fabric API's ClientPlayNetworking: play payload receivers and sending, over the stand-in connection.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Set<Identifier> ADVERTISED = ConcurrentHashMap.newKeySet();

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return canSend(type.id());
    }

    public static boolean canSend(Identifier channel) {
        return Minecraft.getInstance() != null && Minecraft.getInstance().getConnection() != null
                && ADVERTISED.contains(channel) && PayloadTypeRegistry.serverboundPlay().get(channel) != null;
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getConnection() == null) throw new IllegalStateException("Cannot send payloads while not in game");
        var entry = PayloadTypeRegistry.serverboundPlay().get(payload.type().id());
        if (entry == null) throw new IllegalArgumentException("Payload type not registered: " + payload.type().id());
        // Codecs get RegistryAccess.EMPTY here and in receive, not the connection's registries the
        // game passes; the encoded bytes are then released, not sent.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buf, payload);
        buf.release();
        Minecraft.recordSent(payload);
    }

    /** Host side: the server announces the channels it accepts (cleared when the connection ends). */
    public static void advertise(Identifier... channels) {
        ADVERTISED.addAll(Set.of(channels));
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.getConnection() != null)
            ServerboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(client.getConnection(), ClientPlayNetworking::send, client, List.of(channels));
    }

    /** Host side: the server withdraws channels it accepted. */
    public static void unadvertise(Identifier... channels) {
        ADVERTISED.removeAll(Set.of(channels));
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.getConnection() != null)
            ServerboundPlayChannelEvents.UNREGISTER.invoker().onChannelUnregister(client.getConnection(), ClientPlayNetworking::send, client, List.of(channels));
    }

    /** Host side: the connection ended. */
    public static void reset() {
        ADVERTISED.clear();
    }

    /** Host side: a payload arrives from the server as bytes; it is decoded and handed to the registered receiver. */
    @SuppressWarnings("unchecked")
    public static boolean receive(Identifier channel, ByteBuf body) {
        var entry = PayloadTypeRegistry.clientboundPlay().get(channel);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (entry == null || handler == null) return false;
        if (body.readableBytes() > entry.maxSize()) throw new IllegalArgumentException("Payload may not be larger than " + entry.maxSize() + " bytes");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(body, RegistryAccess.EMPTY);
        CustomPacketPayload payload = entry.codec().decode(buf);
        if (buf.isReadable()) throw new IllegalArgumentException("Payload " + channel + " has " + buf.readableBytes() + " extra bytes");
        Minecraft client = Minecraft.getInstance();
        handler.receive(payload, new Context() {
            @Override public Minecraft client() { return client; }
            @Override public LocalPlayer player() { return client.player; }
        });
        return true;
    }

    /** Host side: the server sends a payload it built; it goes through the registered codec like bytes on the wire. */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload) {
        var entry = PayloadTypeRegistry.clientboundPlay().get(payload.type().id());
        if (entry == null) return false;
        ByteBuf bytes = Unpooled.buffer();
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.EMPTY), payload);
        return receive(payload.type().id(), bytes);
    }

    private ClientPlayNetworking() {
    }
}
