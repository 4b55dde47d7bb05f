/*
 * Decides whether to announce a server connection, holding the connection by weak reference so it
 * is not kept alive. Example: the same connection first named 未知 and then given a real name is
 * shown twice, and any further call for it shows nothing.
 */
package cn.daldevel.line;

/** One confirmation per server connection; a name arriving later must not be hidden behind "未知". */
final class ConnectionNotice {
    private java.lang.ref.WeakReference<Object> shown = new java.lang.ref.WeakReference<>(null);
    private String shownName = "";

    void clear() {
        shown.clear();
        shownName = "";
    }

    boolean shouldShow(Object connection, String serverName) {
        if (connection == null || serverName == null || serverName.isBlank()) return false;
        boolean sameConnection = shown.get() == connection;
        if (sameConnection && (!shownName.equals("未知") || serverName.equals("未知"))) return false;
        shown = new java.lang.ref.WeakReference<>(connection);
        shownName = serverName;
        return true;
    }

    /**
     * Uses a fixed name, so once it has shown, the same connection shows nothing more.
     */
    boolean shouldShow(Object connection) { return shouldShow(connection, "confirmed"); }
}
