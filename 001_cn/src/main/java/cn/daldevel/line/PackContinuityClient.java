/*
 * For owned connections, a pushed resource pack may match one the client already loaded. In that
 * case the client answers the push itself, skipping the native download. OBSERVED maps each pack
 * id to the fingerprint last pushed and whether the client's own response reported success.
 * activeSnapshot builds the active pool from those observations, and STATE decides on reuse.
 * Responses, pops, transfers and disconnects keep both in step, and STATE is invalidated whenever
 * an observation is dropped. The static maps have no locking, so calls must not run concurrently.
 */
package cn.daldevel.line;

import cn.daldevel.line.mixin.PackManagerAccessor;
import cn.daldevel.line.mixin.PackSourceAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;

/// 在资源包推送时，复用已成功加载且身份一致的活跃资源包。
/// 纯逻辑放在 [PackContinuityState]。
public final class PackContinuityClient {
    /**
     * Holds the reuse decision logic and the last context; shared by every connection.
     */
    private static final PackContinuityState STATE = new PackContinuityState();
    /**
     * Pack id to latest pushed fingerprint, with success only after the client's own
     * SUCCESSFULLY_LOADED response; capped at 32 entries by offer.
     */
    private static final Map<UUID, Observation> OBSERVED = new HashMap<>();

    private record Observation(LineMessages.PackFingerprint identity, boolean successful) {}
    /**
     * Connection whose responses update OBSERVED; response ignores any other.
     */
    private static Connection current;

    private PackContinuityClient() {}

    public static void context(Connection connection, LineMessages.PackContext context) {
        // Ignored for connections that are not owned or no longer connected, so current is set
        // only for live owned connections.
        if (!LineSession.isOwnConnection() || !connection.isConnected()) return;
        current = connection;
        List<LineMessages.PackFingerprint> active = activeSnapshot();
        boolean accepted = STATE.context(connection, context, active, System.nanoTime());
        RouteDiagnostics.event("pack_context", "phase", context.phase(), "accepted", accepted,
                "entries", context.packs().size(), "complete", context.complete(),
                "active_entries", active == null ? -1 : active.size(), "reason", STATE.decision());
    }

    /// 只在每个活跃包的 URL 与哈希都与成功加载的观测精确一致时返回池指纹。
    public static List<LineMessages.PackFingerprint> activeSnapshot() {
        // null means the active pool can't be read, which STATE receives as no snapshot.
        if (!(Minecraft.getInstance().getDownloadedPackSource() instanceof PackSourceAccessor source)) return null;
        if (!(source.meowline$manager() instanceof PackManagerAccessor manager)) return null;
        return activeSnapshot(manager.meowline$packs());
    }

    static List<LineMessages.PackFingerprint> activeSnapshot(List<?> views) {
        if (views.size() > LineMessages.MAX_PACKS) return null;
        ArrayList<LineMessages.PackFingerprint> result = new ArrayList<>();
        Set<UUID> ids = new HashSet<>();
        for (Object value : views) {
            // A non-view entry, an inactive pack or a repeated id voids the whole snapshot, so
            // reuse is considered only when every active pack is accounted for.
            if (!(value instanceof PackEntryView view) || !view.meowline$active() || !ids.add(view.meowline$id())) return null;
            Observation accepted = OBSERVED.get(view.meowline$id());
            // Needs a successful observation whose URL and hash strings equal the live pack's
            // exactly.
            if (accepted == null || !accepted.successful || !accepted.identity.url().equals(view.meowline$url())
                    || !accepted.identity.sha1().equals(view.meowline$hash())) return null;
            result.add(accepted.identity);
        }

        return List.copyOf(result);
    }

    public static boolean offer(Connection connection, ClientboundResourcePackPushPacket packet) {
        // Pushes on connections that are not owned always go the native way and invalidate any
        // reuse state.
        if (!LineSession.isOwnConnection()) { STATE.invalidate(); return false; }
        current = connection;
        LineMessages.PackFingerprint candidate;
        try {
            candidate = new LineMessages.PackFingerprint(packet.id(), packet.url(), packet.hash(), packet.required());
        } catch (RuntimeException malformed) {
            // A fingerprint the record rejects drops any earlier observation for this id.
            OBSERVED.remove(packet.id()); STATE.invalidate(); return false;
        }
        List<LineMessages.PackFingerprint> active = activeSnapshot();
        if (STATE.reuse(connection, candidate, active, System.nanoTime())) {
            // Replies with all three responses in order, so the server sees a complete accept,
            // download and load cycle without any download.
            connection.send(new ServerboundResourcePackPacket(packet.id(), ServerboundResourcePackPacket.Action.ACCEPTED));
            connection.send(new ServerboundResourcePackPacket(packet.id(), ServerboundResourcePackPacket.Action.DOWNLOADED));
            connection.send(new ServerboundResourcePackPacket(packet.id(), ServerboundResourcePackPacket.Action.SUCCESSFULLY_LOADED));
            RouteDiagnostics.event("pack_active_reused", "id", packet.id(), "reason", STATE.decision());
            return true;
        }
        RouteDiagnostics.event("pack_native_offer", "id", packet.id(),
                "active_entries", active == null ? -1 : active.size(), "reason", STATE.decision());
        // 观测表达到上限且出现新编号时，清空观测并使上下文失效。
        if (OBSERVED.size() >= 32 && !OBSERVED.containsKey(packet.id())) {
            OBSERVED.clear(); STATE.invalidate();
        }
        // Stays unsuccessful until response sees SUCCESSFULLY_LOADED for this id.
        OBSERVED.put(packet.id(), new Observation(candidate, false));
        return false;
    }

    public static void response(Connection connection, ServerboundResourcePackPacket packet) {
        if (connection != current) return;
        Observation observation = OBSERVED.get(packet.id());
        RouteDiagnostics.event("pack_response", "id", packet.id(),
                "action", packet.action().name(), "observed", observation != null);
        switch (packet.action()) {
            case SUCCESSFULLY_LOADED -> {
                // Only upgrades an existing observation; an unobserved id stays unobserved.
                if (observation != null) OBSERVED.put(packet.id(), new Observation(observation.identity, true));
            }
            // 中间状态不改变观测。
            case ACCEPTED, DOWNLOADED -> {}
            // Any other action drops the observation and the reuse context.
            default -> { OBSERVED.remove(packet.id()); STATE.invalidate(); }
        }
    }

    public static void pop(Optional<UUID> id) {
        // Always invalidated, whether one pack or all packs are removed.
        STATE.invalidate();
        if (id.isPresent()) {
            OBSERVED.remove(id.get());
        } else {
            OBSERVED.clear(); // 未指定编号时清空全部观测。
        }
    }

    public static void transfer(Connection connection) { STATE.nativeTransfer(connection, System.nanoTime()); }

    public static void disconnected(Connection connection, boolean clean) {
        STATE.disconnected(connection, clean);
        // Observations survive a clean disconnect or one on another connection; only an unclean
        // drop of the current connection clears them.
        if (!clean && connection == current) { OBSERVED.clear(); current = null; }
    }
}
