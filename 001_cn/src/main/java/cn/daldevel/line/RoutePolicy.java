/*
 * Static rules for routing: client region normalisation, zero-priority pool matching, capacity and
 * effective priority.
 */
package cn.daldevel.line;

import java.util.List;
import java.util.Locale;

public final class RoutePolicy {
    private RoutePolicy() {
    }

    public static String region(String value) {
        if (value == null) {
            return "UNKNOWN";
        }
        // Example: "hk" gives "HK", while "MO" or any other value gives "UNKNOWN".
        return switch (value.toUpperCase(Locale.ROOT)) {
            case "CN", "TW", "HK", "OTHER" -> value.toUpperCase(Locale.ROOT);
            default -> "UNKNOWN";
        };
    }

    public static boolean matchingZero(RouteNode node, String clientRegion) {
        // An unknown client region never matches, even a node whose region is UNKNOWN.
        return node.enabled() && node.priority() == 0
            && !"UNKNOWN".equals(region(clientRegion))
            && node.region().equals(region(clientRegion));
    }

    public static int capacity(RouteNode node, boolean redirectable) {
        // A priority-0 node with maxPlayers 0 counts as capacity 1 when not redirectable; every
        // other case returns maxPlayers as it is.
        return node.priority() == 0 && !redirectable && node.maxPlayers() == 0 ? 1 : node.maxPlayers();
    }

    public static int priority(RouteNode node) {
        // Priority 0 is ranked the same as 1.
        return Math.max(1, node.priority());
    }

    /**
     * Sums non-redirectable capacity over matching zero nodes, e.g. two matching nodes with
     * maxPlayers 0 and 20 give 1 + 20 = 21.
     */
    public static long zeroCapacity(List<RouteNode> nodes, String clientRegion) {
        return nodes.stream()
            .filter(node -> matchingZero(node, clientRegion))
            .mapToLong(node -> capacity(node, false))
            .sum();
    }
}
