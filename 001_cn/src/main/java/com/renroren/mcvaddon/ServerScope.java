package com.renroren.mcvaddon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * Decides whether the current server connection is one the addon's features
 * apply to: an owned server address or an endpoint known to the line session.
 */
public final class ServerScope {
    public static boolean active() {
        try {
            Minecraft client = Minecraft.getInstance();
            ServerData server = client == null ? null : client.getCurrentServer();
            if (server == null || client.getConnection() == null) return false;
            if (OwnedServers.address(server.ip)) return true;

            // Parse with vanilla's address parser, then ask the line session
            // registry whether that exact endpoint is known.
            ServerAddress parsed = ServerAddress.parseString(server.ip);
            Class<?> line = Class.forName("cn.daldevel.line.LineSession");
            return Boolean.TRUE.equals(line.getMethod("isKnownEndpoint", String.class, int.class)
                .invoke(null, parsed.getHost(), parsed.getPort()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    private ServerScope() {
    }
}
