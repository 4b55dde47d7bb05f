// Stand-in for Fabric API's PayloadTypeRegistry: keeps each channel's codec and size limit, per phase and direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    /** The game's limit for one clientbound custom payload; registerLarge raises it. */
    public static final int DEFAULT_MAX = 1 << 20;
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION = new PayloadTypeRegistry<>();

    public record Entry<B>(StreamCodec<? super B, ? extends CustomPacketPayload> codec, int maxSize) {
    }

    private final Map<Identifier, Entry<B>> entries = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND_PLAY; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND_PLAY; }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() { return CLIENTBOUND_CONFIGURATION; }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() { return SERVERBOUND_CONFIGURATION; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        registerLarge(type, codec, DEFAULT_MAX);
    }

    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec, int maxPayloadSize) {
        if (entries.putIfAbsent(type.id(), new Entry<>(codec, maxPayloadSize)) != null)
            throw new IllegalArgumentException("Payload type already registered: " + type.id());
    }

    /** Host side: the codec and limit of a channel, or null when none is registered. */
    public Entry<B> get(Identifier id) {
        return entries.get(id);
    }
}
