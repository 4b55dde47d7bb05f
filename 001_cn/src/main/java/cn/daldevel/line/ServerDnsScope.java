/*
 * Shared static state, all kept behind the class lock, that decides whether a host and port fall
 * in scope. Node endpoints count only while own is set. A handoff carries that state to the next
 * connection: transfer records a ticket, plan keeps it only when staying, begin consumes it on
 * connect, and disconnected clears it.
 */
package cn.daldevel.line;

import java.net.IDN;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 记录独立 DNS 可处理的地址范围：daldevel.cn 域名下的主机，
 * 以及经有效转移登记进入的连接所属的线路节点。
 */
public final class ServerDnsScope {
    /**
     * Ten seconds, in System.nanoTime units, during which a transfer ticket stays valid.
     */
    private static final long HANDOFF_NANOS = 10_000_000_000L;
    private static Set<String> nodes = Set.of();
    private static boolean own;
    private static Ticket transfer;
    private static Ticket planned;

    private record Ticket(String target, Set<String> nodes, long expires) {}
    private ServerDnsScope() {}

    public static boolean namespace(String host) {
        if (host == null) return false;
        try {
            String name = IDN.toASCII(LineAddress.normalize(host), IDN.USE_STD3_ASCII_RULES)
                .toLowerCase(Locale.ROOT);
            // A match needs the whole domain, or a dot before it, so a host that merely ends in
            // the same letters fails.
            return name.equals("daldevel.cn") || name.endsWith(".daldevel.cn");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static synchronized boolean allows(String host, int port) {
        try {
            LineAddress.Endpoint endpoint = new LineAddress.Endpoint(host, port);
            // An invalid host or port thrown by Endpoint yields false; node keys count only while
            // own is set.
            return namespace(endpoint.host()) || own && nodes.contains(endpoint.key());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static synchronized boolean ownConnection() { return own; }

    static synchronized void catalog(List<RouteNode> routes) {
        if (!own) return;
        Set<String> keys = new HashSet<>();
        for (RouteNode route : routes) {
            try { keys.add(LineAddress.parse(route.address()).key()); }
            catch (RuntimeException ignored) {}
        }
        nodes = Set.copyOf(keys);
    }

    /** 为当前连接登记一次限时的转移目标。 */
    public static synchronized void transfer(String host, int port) {
        transfer = null;
        // The ticket captures the current node set, so begin can restore it for the next
        // connection.
        if (own && allows(host, port)) {
            transfer = new Ticket(new LineAddress.Endpoint(host, port).key(),
                nodes, System.nanoTime() + HANDOFF_NANOS);
        }
    }

    /** 仅当 stay 为真且目标与未过期的转移登记一致时暂存该登记。 */
    public static synchronized void plan(String host, int port, boolean stay) {
        String target = new LineAddress.Endpoint(host, port).key();
        planned = stay && transfer != null
            && transfer.target().equals(target) && System.nanoTime() < transfer.expires()
            ? transfer : null;
        // Clearing transfer here means one ticket serves at most one plan call.
        transfer = null;
    }

    static synchronized void begin(String host, int port) {
        String target = new LineAddress.Endpoint(host, port).key();
        Ticket ticket = planned;
        planned = null;
        boolean staying = ticket != null && ticket.target().equals(target)
            && System.nanoTime() < ticket.expires();
        // A namespace host is owned even without a ticket, but its node set is then empty.
        own = namespace(host) || staying;
        nodes = staying ? ticket.nodes() : Set.of();
    }

    static synchronized void disconnected() { own = false; nodes = Set.of(); }

    /** 丢弃尚未使用的转移登记。 */
    static synchronized void forgetHandoff() { planned = null; transfer = null; }
}
