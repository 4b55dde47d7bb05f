// Stand-in for Fabric API's ClientConfigurationNetworking: configuration-phase payload receivers and answers.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.resources.Identifier;

public final class ClientConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        ClientConfigurationPacketListener packetListener();

        PacketSender responseSender();
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Host side: a configuration payload arrives for the listener; it is decoded and handed to the registered receiver.
     *  Answers are encoded through the serverbound configuration codec and recorded as sent. */
    @SuppressWarnings("unchecked")
    public static boolean receive(ClientConfigurationPacketListener listener, Identifier channel, ByteBuf body) {
        var entry = PayloadTypeRegistry.clientboundConfiguration().get(channel);
        ConfigurationPayloadHandler<CustomPacketPayload> handler = (ConfigurationPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (entry == null || handler == null) return false;
        if (body.readableBytes() > entry.maxSize()) throw new IllegalArgumentException("Payload may not be larger than " + entry.maxSize() + " bytes");
        FriendlyByteBuf buf = new FriendlyByteBuf(body);
        CustomPacketPayload payload = entry.codec().decode(buf);
        if (buf.isReadable()) throw new IllegalArgumentException("Payload " + channel + " has " + buf.readableBytes() + " extra bytes");
        Minecraft client = Minecraft.getInstance();
        handler.receive(payload, new Context() {
            @Override public Minecraft client() { return client; }
            @Override public ClientConfigurationPacketListener packetListener() { return listener; }
            @Override public PacketSender responseSender() { return ClientConfigurationNetworking::answer; }
        });
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void answer(CustomPacketPayload payload) {
        var entry = PayloadTypeRegistry.serverboundConfiguration().get(payload.type().id());
        if (entry == null) throw new IllegalArgumentException("Payload type not registered: " + payload.type().id());
        // Fabric API sends the answer on the connection; here it is only encoded, so a codec
        // failure still throws, then the bytes are released.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buf, payload);
        buf.release();
        Minecraft.recordSent(payload);
    }

    private ClientConfigurationNetworking() {
    }
}
