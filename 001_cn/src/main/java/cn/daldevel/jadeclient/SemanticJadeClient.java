/*
 * Asks the server which display item stands for the block the client is looking at, and stores the
 * answer for the Jade overlay only if it still matches what was asked. request records each query
 * in pending under a fresh id and sends it. target takes the reply with that id and checks that
 * connection, level, position, dimension, block state and age all still match. acceptOrder then
 * drops answers older than one already stored for that position. entity and scene take server
 * pushes that were not asked for and decode their items against the current registries; all state
 * is static and is reset by clear.
 */
package cn.daldevel.jadeclient;

import cn.daldevel.recipecompat.CompatPackets;
import com.renroren.mcvaddon.ServerScope;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import snownee.jade.api.BlockAccessor;

public final class SemanticJadeClient {
    /**
     * Snapshot taken at send time; target compares each field with the reply and with the live
     * client, using identity for connection and world.
     */
    private record Pending(
            Object connection,
            Object world,
            BlockPos position,
            String dimension,
            int state,
            long sentAt
    ) {}

    /**
     * Outstanding queries keyed by request id and kept in send order, so the first key is always
     * the oldest.
     */
    private static final Map<Long, Pending> pending = new LinkedHashMap<>();
    /** Per-client monotonic order, independent of server reply delay and packet jitter. */
    private static final Map<BlockPos, Long> accepted = new LinkedHashMap<>();
    /**
     * Seeded with a random value from 1 up to Long.MAX_VALUE - 1 and pre-incremented before each
     * use.
     */
    private static long sequence = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);

    private SemanticJadeClient() {}

    /**
     * Replies to queries sent before the reset then find no pending entry and are ignored.
     */
    static void clear() {
        pending.clear();
        accepted.clear();
        sequence = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
    }

    static boolean available() {
        return CompatPackets.canSend(SemanticTargetRequest.TYPE);
    }

    static void request(BlockAccessor accessor) {
        var client = Minecraft.getInstance();
        if (client == null || client.getConnection() == null
                || client.level != accessor.getLevel()) return;
        long now = System.nanoTime();
        // Entries older than five seconds can no longer pass the age check in target, so they are
        // pruned before a new one is added.
        pending.values().removeIf(value -> now - value.sentAt() > 5_000_000_000L);
        while (pending.size() >= 32) pending.remove(pending.keySet().iterator().next());
        // Zero is never used as a request id.
        if (++sequence == 0L) sequence++;
        String dimension = client.level.dimension().identifier().toString();
        // Immutable copy, so later changes to the accessor's position cannot alter the stored
        // value.
        BlockPos position = accessor.getPosition().immutable();
        // The block state is stored as its numeric id; target rejects the reply if the block at
        // that position has changed since.
        pending.put(sequence, new Pending(
                client.getConnection(),
                client.level,
                position,
                dimension,
                Block.getId(accessor.getBlockState()),
                now));
        CompatPackets.send(new SemanticTargetRequest(sequence, dimension, position));
    }

    private static boolean inWorld(String dimension) {
        var client = Minecraft.getInstance();
        return ServerScope.active() && client != null && client.level != null && client.getConnection() != null &&
                client.level.dimension().identifier().toString().equals(dimension);
    }

    public static void target(SemanticTargetReply reply) {
        // Removing first means each id is used at most once, even when the checks below reject the
        // reply.
        var request = pending.remove(reply.requestId());
        var client = Minecraft.getInstance();
        // inWorld comes first and confirms that the client and its connection exist before the
        // later tests dereference them; the five-second age limit matches the pruning in request.
        if (request == null || !inWorld(reply.dimension()) ||
                request.connection() != client.getConnection() ||
                request.world() != client.level ||
                !request.position().equals(reply.position()) ||
                !request.dimension().equals(reply.dimension()) ||
                System.nanoTime() - request.sentAt() > 5_000_000_000L ||
                !client.level.isLoaded(reply.position()) ||
                Block.getId(client.level.getBlockState(reply.position())) != request.state()) return;
        ItemStack item = SemanticDisplayItems.decode(reply.itemJson(), client.level.registryAccess());
        if (item == null || !acceptOrder(reply.position(), request.sentAt())) return;
        JadeState.rememberTarget(reply.position(), item, request.state());
    }

    /**
     * Compares times by the sign of their difference, which stays correct across System.nanoTime
     * wrap-around, and accepts equal times. Example: previous 1000 and sentAt 900 give -100, so it
     * returns false; sentAt 1200 replaces the stored value. At most 256 positions are held,
     * evicting the oldest-inserted when a new one arrives; re-putting an existing position keeps
     * its place in the order.
     */
    static boolean acceptOrder(BlockPos position, long sentAt) {
        Long previous = accepted.get(position);
        if (previous != null && sentAt - previous < 0L) return false;
        if (accepted.size() >= 256 && !accepted.containsKey(position)) {
            accepted.remove(accepted.keySet().iterator().next());
        }
        accepted.put(position.immutable(), sentAt);
        return true;
    }

    /**
     * Accepted only for the current dimension, and stored by entity id once its item decodes.
     */
    public static void entity(SemanticEntityTarget value) {
        if (!inWorld(value.dimension())) return;
        ItemStack item = SemanticDisplayItems.decode(value.itemJson(),
                Minecraft.getInstance().level.registryAccess());
        if (item != null) JadeState.rememberEntity(value.entityId(), item);
    }

    /**
     * Decodes a whole scene or nothing: any bad entry returns before FurnitureTargets.receive, so
     * a partial scene is never delivered.
     */
    public static void scene(SemanticScene value) {
        if (!inWorld(value.dimension()) ||
                !SemanticDisplayItems.bounded(value.json(), 28000)) return;
        // Missing keys, wrong JSON types and malformed text throw runtime exceptions, and the
        // catch below turns each into a silent drop of the whole scene.
        try {
            java.util.List<FurnitureScenePayload.Entry> entries = new java.util.ArrayList<>();
            java.util.Set<Integer> ids = new java.util.HashSet<>();
            JsonArray scene = JsonParser.parseString(value.json()).getAsJsonArray();
            // Limits are at most 128 entries, each with a positive id unique within the scene and
            // one to eight boxes of exactly six numbers.
            if (scene.size() > 128) return;
            for (JsonElement element : scene) {
                JsonObject entry = element.getAsJsonObject();
                int entityId = entry.get("id").getAsInt();
                if (entityId <= 0 || !ids.add(entityId)) return;
                // The item subtree is serialized back to text so it goes through the same decoder
                // as the other packets.
                ItemStack item = SemanticDisplayItems.decode(entry.get("item").toString(),
                        Minecraft.getInstance().level.registryAccess());
                if (item == null) return;
                java.util.List<net.minecraft.world.phys.AABB> bounds = new java.util.ArrayList<>();
                JsonArray allBounds = entry.getAsJsonArray("bounds");
                if (allBounds.isEmpty() || allBounds.size() > 8) return;
                for (JsonElement boundElement : allBounds) {
                    JsonArray array = boundElement.getAsJsonArray();
                    if (array.size() != 6) return;
                    double[] values = new double[6];
                    // Values reach AABB in array order: the first three form one corner and the
                    // last three the opposite corner.
                    for (int index = 0; index < 6; index++) values[index] = array.get(index).getAsDouble();
                    if (!FurnitureScenePayload.validBounds(values)) return;
                    bounds.add(new net.minecraft.world.phys.AABB(values[0], values[1],
                            values[2], values[3], values[4], values[5]));
                }
                entries.add(new FurnitureScenePayload.Entry(entityId, item, java.util.List.copyOf(bounds)));
            }
            FurnitureTargets.receive(new FurnitureScenePayload(value.dimension(),
                    java.util.List.copyOf(entries)));
        } catch (RuntimeException ignored) {}
    }
}
