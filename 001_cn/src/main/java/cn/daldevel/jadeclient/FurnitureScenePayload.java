/*
 * Decodes a clientbound furniture-scene packet: a dimension id plus up to 128 entity entries, each
 * with a non-empty item and one to eight selection boxes. Encoding throws, so the codec is only
 * used for reading. Any malformed field aborts the whole decode with a DecoderException rather
 * than yielding a partial scene. FurnitureTargets keeps the decoded payload and casts rays against
 * its boxes.
 */
package cn.daldevel.jadeclient;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public record FurnitureScenePayload(String dimension,
                                    List<Entry> entries) implements CustomPacketPayload {
    public static final Type<FurnitureScenePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("daldevel_jade_compat", "scene_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FurnitureScenePayload> CODEC =
            StreamCodec.ofMember((value, buf) -> {
                throw new UnsupportedOperationException("Clientbound only");
            }, FurnitureScenePayload::read);

    private static FurnitureScenePayload read(RegistryFriendlyByteBuf buf) {
        // Wire order is: a version varint that must be 1, a dimension string of at most 128 chars,
        // the entry count, then per entry an id, an optional item, a box count and six doubles per
        // box.
        if (buf.readVarInt() != 1) throw new DecoderException("Unsupported furniture scene version");
        String dimension = buf.readUtf(128);
        if (Identifier.tryParse(dimension) == null) throw new DecoderException("Invalid scene dimension");
        int count = buf.readVarInt();
        if (count < 0 || count > 128) throw new DecoderException("Scene count limit");
        List<Entry> result = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            int entityId = buf.readVarInt();
            ItemStack item = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            int boxCount = buf.readVarInt();
            // Entity ids must be positive and unique within one packet; HashSet.add returning
            // false rejects a duplicate.
            if (entityId <= 0 || !ids.add(entityId) || item.isEmpty() || boxCount < 1 || boxCount > 8) {
                throw new DecoderException("Invalid furniture scene entry");
            }
            List<AABB> boxes = new ArrayList<>();
            for (int box = 0; box < boxCount; box++) {
                double[] raw = new double[6];
                for (int k = 0; k < 6; k++) raw[k] = buf.readDouble();
                if (!validBounds(raw)) throw new DecoderException("Invalid furniture selection bounds");
                boxes.add(new AABB(raw[0], raw[1], raw[2], raw[3], raw[4], raw[5]));
            }
            result.add(new Entry(entityId, item, List.copyOf(boxes)));
        }
        // The lists are copied into unmodifiable lists, so the record cannot be altered after
        // decoding.
        return new FurnitureScenePayload(dimension, List.copyOf(result));
    }

    /**
     * The order is minX, minY, minZ, maxX, maxY, maxZ. Every coordinate must be finite and at most
     * 30,000,016 in magnitude, and each axis needs a positive extent no greater than 16. Example:
     * 0,0,0,1,1,1 passes; 0,0,0,0,1,1 fails because maxX equals minX; 0,0,0,17,1,1 fails on width.
     */
    static boolean validBounds(double[] raw) {
        if (raw.length != 6) return false;
        for (double value : raw) {
            if (!Double.isFinite(value) || Math.abs(value) > 30_000_016D) return false;
        }
        for (int axis = 0; axis < 3; axis++) {
            if (raw[axis + 3] <= raw[axis] || raw[axis + 3] - raw[axis] > 16D) return false;
        }
        return true;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(int entityId, ItemStack item, List<AABB> bounds) {
    }
}
