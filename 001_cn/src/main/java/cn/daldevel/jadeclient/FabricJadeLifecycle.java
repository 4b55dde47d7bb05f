/*
 * Holds the one current connection and a generation counter. Logging in on a new connection or
 * logging out of the current one bumps the counter and clears JadeState. apply runs an update only
 * if it was issued for the still-current connection and generation.
 */
package cn.daldevel.jadeclient;

import com.renroren.mcvaddon.ServerScope;

/** Fabric event adapter only: receives no packet and derives no server identity by itself. */
public final class FabricJadeLifecycle {
    private static Object connection;
    private static long generation;
    private FabricJadeLifecycle() {}

    public static void login(Object conn, String serverId) {
        if (conn == null) return;
        // Logging in again on the same connection only rebinds the server id and keeps existing
        // state.
        if (connection != conn) {
            connection = conn;
            generation++;
            JadeState.clear();
        }
        ServerScope.bind(conn, serverId);
    }

    public static void logout(Object conn) {
        if (conn != connection) return;
        connection = null;
        generation++;
        ServerScope.clear(conn);
        JadeState.clear();
    }

    /**
     * A non-current connection gets -1, which the counter (starting at zero and only counting up)
     * does not reach, so apply drops such updates.
     */
    public static long generation(Object conn) { return conn == connection ? generation : -1L; }
    public static void apply(Object conn, long expected, Runnable update) {
        if (conn == connection && expected == generation && ServerScope.active()) update.run();
    }
}
