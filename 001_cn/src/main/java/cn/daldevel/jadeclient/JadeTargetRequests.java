/*
 * Throttles and sends the client's requests for server data about the block Jade is showing.
 * request returns early unless ServerScope is active, the block is not air, the client level is
 * the accessor's level and a connection exists. It then picks the semantic channel when
 * SemanticJadeClient is available, or else a plain Jade RequestBlockPacket, which needs a
 * server-connected accessor. The static fields remember the last send so that due can suppress
 * repeats.
 */
package cn.daldevel.jadeclient;

import com.renroren.mcvaddon.ServerScope;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import snownee.jade.api.BlockAccessor;
import snownee.jade.impl.BlockAccessorImpl;
import snownee.jade.network.RequestBlockPacket;
import snownee.jade.util.ClientProxy;

final class JadeTargetRequests {
    private static Object connection;
    private static Object world;
    private static BlockPos position;
    private static long sentAt;
    private static boolean sent;
    private JadeTargetRequests() {
    }

    static void clear() {
        connection = null;
        world = null;
        position = null;
        sentAt = 0;
        sent = false;
        SemanticJadeClient.clear();
    }

    /**
     * Returns false for a null argument. It also returns false when the last send used the same
     * connection and world and came less than 250 ms ago for the same position, or less than 80 ms
     * ago for any other position. For example, the same block 100 ms later is suppressed, but a
     * neighbouring block 100 ms later is sent. A negative elapsed time always allows a send, and
     * each allowed send records the new state.
     */
    static boolean due(Object connection, Object level, BlockPos position, long now) {
        if (connection == null || level == null || position == null) return false;
        boolean scoped = JadeTargetRequests.connection == connection && JadeTargetRequests.world == level;
        long elapsed = now - sentAt;
        if (scoped && sent && elapsed >= 0 && elapsed < (position.equals(JadeTargetRequests.position)
                ? 250_000_000L : 80_000_000L)) return false;
        JadeTargetRequests.connection = connection;
        JadeTargetRequests.world = level;
        // An immutable copy is stored, so a mutable position passed by the caller cannot change
        // the remembered value later.
        JadeTargetRequests.position = position.immutable();
        sentAt = now;
        sent = true;
        return true;
    }

    static RequestBlockPacket packet(BlockAccessor accessor) {
        // The request carries only the detail flag and the hit result, with an empty item and an
        // empty tag.
        var sync = new BlockAccessorImpl.SyncData(accessor.showDetails(), accessor.getHitResult(),
                ItemStack.EMPTY, new CompoundTag());
        return new RequestBlockPacket(sync, List.of());
    }

    static void request(BlockAccessor accessor) {
        if (!ServerScope.active() || accessor.getBlockState().isAir()) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level != accessor.getLevel() || client.getConnection() == null) return;
        boolean semantic = SemanticJadeClient.available();
        if (!semantic && !accessor.isServerConnected()) return;
        if (!due(client.getConnection(), client.level, accessor.getPosition(), System.nanoTime())) return;
        try {
            if (semantic) SemanticJadeClient.request(accessor);
            else ClientProxy.sendPacket(packet(accessor));
        } catch (IllegalStateException ignored) {
            // A failed send resets the throttle and the semantic client state, so the next call is
            // due at once.
            clear();
        }
    }
}
