package com.renroren.mcvaddon;

import cn.daldevel.line.OwnedServers;
import io.netty.util.AttributeKey;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * Decides whether the current server connection is one the addon's features
 * apply to: an owned server address or an endpoint known to the line session.
 */
public final class ServerScope {
    /** Set on a connection's channel at its handshake: whether its endpoint is in scope. */
    public static final AttributeKey<Boolean> ALLOWED = AttributeKey.valueOf("daldevel_server_scope");
    // Connections bound on join: true while bound, false once cleared on leave.
    private static final Map<Object, Boolean> BOUND = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Weak keys let an entry go once the connection is no longer referenced elsewhere.
     */
    public static void bind(Object connection, String serverIp) {
        if (connection != null) BOUND.put(connection, Boolean.TRUE);
    }

    public static void clear(Object connection) {
        // replace changes only a connection bound earlier; clearing one never bound records
        // nothing.
        if (connection != null) BOUND.replace(connection, Boolean.FALSE);
    }

    /** Whether one endpoint is in scope: an owned host, or an endpoint the line session knows. */
    public static boolean allows(String host, int port) {
        return OwnedServers.allows(host, port) || known(host, port);
    }

    public static boolean active() {
        try {
            Minecraft client = Minecraft.getInstance();
            ServerData server = client == null ? null : client.getCurrentServer();
            if (server == null || client.getConnection() == null) return false;
            // Only an explicit false from a leave rejects. A connection never bound still goes on
            // to the address checks.
            if (Boolean.FALSE.equals(BOUND.get(client.getConnection()))) return false;
            if (OwnedServers.address(server.ip)) return true;

            // Parse with vanilla's address parser, then ask the line session
            // registry whether that exact endpoint is known.
            ServerAddress parsed = ServerAddress.parseString(server.ip);
            return known(parsed.getHost(), parsed.getPort());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Resolved reflectively on every call. A missing class or method, a failure, or any result
     * other than Boolean.TRUE counts as unknown.
     */
    private static boolean known(String host, int port) {
        try {
            Class<?> line = Class.forName("cn.daldevel.line.LineSession");
            return Boolean.TRUE.equals(line.getMethod("isKnownEndpoint", String.class, int.class)
                .invoke(null, host, port));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    private ServerScope() {
    }
}
