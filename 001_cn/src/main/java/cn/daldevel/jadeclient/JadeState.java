/*
 * Client-side cache of representative items for blocks and entities, plus a state-id mapping table
 * that is replaced as a whole. Position entries match only while the block's state id is
 * unchanged, and both kinds expire thirty seconds after being remembered. Binding a different
 * world object clears both maps along with the furniture scene and pending target requests, so
 * items cached for one level are not served in the next.
 */
package cn.daldevel.jadeclient;

import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class JadeState {
    /**
     * Thirty seconds in nanoseconds.
     */
    private static final long LIFE = 30_000_000_000L;
    private static final int LIMIT = 256;
    /**
     * Swapped as a whole by replaceMappings, which turns null into an empty map. volatile lets
     * readers see the new reference.
     */
    private static volatile Map<Integer, ItemStack> mappings = Map.of();
    private static final Map<net.minecraft.core.BlockPos, Target> targets = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<Integer, EntityTarget> entities = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Compared by identity in bindWorld; read and written only under the class lock.
     */
    private static Object world;

    private JadeState() {
    }

    public static void replaceMappings(Map<Integer, ItemStack> value) {
        mappings = value == null ? Map.of() : value;
    }

    public static synchronized void clear() {
        mappings = Map.of();
        world = null;
        clearWorldState();
    }

    static synchronized void bindWorld(Object current) {
        if (world == current) return;
        world = current;
        clearWorldState();
    }

    private static void clearWorldState() {
        targets.clear();
        entities.clear();
        FurnitureTargets.clear();
        JadeTargetRequests.clear();
    }

    public static void rememberTarget(net.minecraft.core.BlockPos position, ItemStack stack, int stateId) {
        trim(targets);
        targets.put(position, new Target(stack, stateId, System.nanoTime() + LIFE));
    }

    public static void rememberEntity(int entityId, ItemStack stack) {
        trim(entities);
        entities.put(entityId, new EntityTarget(stack, System.nanoTime() + LIFE));
    }

    /**
     * Does nothing until the map holds LIMIT entries. It then drops expired entries, and if the
     * map is still full it clears everything, so the put that follows does not push it past LIMIT.
     */
    private static void trim(Map<?, ?> map) {
        if (map.size() < LIMIT) return;
        long now = System.nanoTime();
        map.values().removeIf(entry -> ((Timed) entry).expires() < now);
        if (map.size() >= LIMIT) map.clear();
    }

    public static ItemStack mapped(int stateId) {
        return mappings.get(stateId);
    }

    public static ItemStack target(net.minecraft.core.BlockPos position, int stateId) {
        Target entry = targets.get(position);
        // A hit needs an unexpired entry whose stored state id equals the current one; any other
        // entry is dropped. remove(key, value) removes only that same entry, so a newer put made
        // meanwhile is kept.
        if (entry != null && entry.expires >= System.nanoTime() && entry.state == stateId) {
            return entry.item;
        }
        if (entry != null) targets.remove(position, entry);
        return null;
    }

    /**
     * Prefers the position-specific target, then falls back to the state-id mapping table.
     */
    public static ItemStack mapped(net.minecraft.core.BlockPos position, int stateId) {
        ItemStack precise = target(position, stateId);
        return precise != null ? precise : mapped(stateId);
    }

    public static ItemStack entity(int entityId) {
        EntityTarget entry = entities.get(entityId);
        if (entry != null && entry.expires >= System.nanoTime()) return entry.item;
        if (entry != null) entities.remove(entityId, entry);
        return null;
    }

    private interface Timed {
        long expires();
    }

    private record Target(ItemStack item, int state, long expires) implements Timed {
    }

    private record EntityTarget(ItemStack item, long expires) implements Timed {
    }
}
