/*
 * Clientbound payload carrying a table from block-state ids to the item stacks shown for them.
 * Decoding reads a protocol version, a bounded count, then that many id and stack pairs. It
 * rejects negative ids, empty stacks and repeated ids with a DecoderException. Encoding always
 * throws.
 */
package cn.daldevel.jadeclient;

import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record FarmerMappingsPayload(Map<Integer, ItemStack> mappings) implements CustomPacketPayload {
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Upper bound on entries per payload, checked before the map is allocated.
     */
    public static final int MAXIMUM_MAPPINGS = 4096;
    public static final CustomPacketPayload.Type<FarmerMappingsPayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("daldevel_jade_compat", "mappings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarmerMappingsPayload> CODEC = StreamCodec.ofMember(
        (payload, buf) -> payload.write(buf), buf -> read(buf));

    private static FarmerMappingsPayload read(RegistryFriendlyByteBuf buf) {
        int version = buf.readVarInt();
        if (version != PROTOCOL_VERSION) {
            throw new DecoderException("Unsupported DaldeVel Jade mapping protocol: " + version);
        }
        int count = buf.readVarInt();
        // Checking the count first stops a negative or oversized value from sizing the map or
        // driving the loop; for example, count 5000 fails immediately.
        if (count < 0 || count > MAXIMUM_MAPPINGS) throw new DecoderException("Invalid Farmer mapping count: " + count);
        Map<Integer, ItemStack> values = new LinkedHashMap<>(count);
        for (int index = 0; index < count; index++) {
            int stateId = buf.readVarInt();
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            if (stateId < 0 || stack.isEmpty()) throw new DecoderException("Invalid Farmer mapping at index " + index);
            // putIfAbsent returns the earlier stack for a repeated id, so the first duplicate
            // aborts decoding instead of silently replacing it.
            if (values.putIfAbsent(stateId, stack) != null) {
                throw new DecoderException("Duplicate Farmer visual block-state mapping: " + stateId);
            }
        }
        // The stored map is unmodifiable, and, as with Map.copyOf, its iteration order is
        // unspecified even though a LinkedHashMap was filled.
        return new FarmerMappingsPayload(Map.copyOf(values));
    }

    private void write(RegistryFriendlyByteBuf buf) { throw new UnsupportedOperationException("Farmer mappings are clientbound only"); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
