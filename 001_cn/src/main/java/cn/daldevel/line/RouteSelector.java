/*
 * Ranks measured route samples and picks where a client should connect or move. pool drops
 * unmeasured or unreliable samples and full nodes, and may narrow the set to region-matching zero
 * nodes; order then puts zero nodes first by quality and the rest by priority and quality. choose,
 * rank, decide and manualTarget all take this path, and endpointKey turns addresses into
 * comparable keys so routes can be told apart.
 */
package cn.daldevel.line;

import java.net.InetAddress;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

final class RouteSelector {
    private RouteSelector() {}

    static Optional<RouteSample> choose(List<RouteSample> samples, Map<String, Integer> leases) {
        return rank(samples, leases, "", false).stream().findFirst();
    }

    static List<RouteSample> rank(List<RouteSample> samples, Map<String, Integer> leases, String reservedId, boolean probe) {
        return rank(samples, leases, reservedId, probe, LineMessages.PolicyState.unknown(), false);
    }

    static List<RouteSample> rank(List<RouteSample> samples, Map<String, Integer> leases, String reservedId, boolean probe, LineMessages.PolicyState policy, boolean needCapacity) {
        return order(pool(samples, leases, reservedId, probe, policy, needCapacity), reservedId, probe, policy, needCapacity);
    }

    /**
     * The reserved node skips the room check, so the caller's own node is never dropped for lack
     * of room. The zero subset replaces the pool only without needCapacity and when zeroOnly is
     * false. For example, with zeroCapacity 10, 9 regional players give the zero subset if it has
     * any members, while 10 players with no current zero node give every location.
     */
    private static List<RouteSample> pool(List<RouteSample> samples, Map<String, Integer> leases, String reservedId, boolean probe, LineMessages.PolicyState policy, boolean needCapacity) {
        List<RouteSample> locations = samples.stream().filter(probe ? RouteSample::measured : RouteSample::reliable)
            .filter(s -> s.node().id().equals(reservedId) || hasRoom(s.node(), leases, needCapacity))
            .toList();
        List<RouteSample> zeros = locations.stream().filter(s -> RoutePolicy.matchingZero(s.node(), policy.region())).toList();
        // Searches the unfiltered samples, so the reserved node counts here even if it failed the
        // filters above.
        boolean current = samples.stream().anyMatch(s -> s.node().id().equals(reservedId)
            && RoutePolicy.matchingZero(s.node(), policy.region()));
        boolean zeroOnly = !probe && policy.regionalPlayers() >= policy.zeroCapacity() && (!current || policy.canExitZero());
        return !needCapacity && !zeroOnly && !zeros.isEmpty() ? zeros : locations;
    }

    /**
     * If some other sample is usable, the unusable ones are dropped and the rest are sorted by
     * priority, then quality; if none is usable, all others are sorted by quality alone.
     */
    private static List<RouteSample> order(List<RouteSample> locations, String reservedId, boolean probe, LineMessages.PolicyState policy, boolean needCapacity) {
        // Lower mean comes first, then the reserved node, since false sorts before true, then the
        // id keeps the order stable.
        Comparator<RouteSample> quality = Comparator.comparingDouble(RouteSample::mean)
            .thenComparing(s -> !s.node().id().equals(reservedId))
            .thenComparing(s -> s.node().id());
        Comparator<RouteSample> order = Comparator.comparingInt((RouteSample s) -> RoutePolicy.priority(s.node()))
            .thenComparing(quality);
        List<RouteSample> zeros = needCapacity ? List.of() : locations.stream()
            .filter(s -> RoutePolicy.matchingZero(s.node(), policy.region())).sorted(quality).toList();
        List<RouteSample> others = locations.stream()
            .filter(s -> needCapacity || !RoutePolicy.matchingZero(s.node(), policy.region())).toList();
        List<RouteSample> usable = others.stream().filter(probe ? RouteSample::quickUsable : RouteSample::usable).toList();
        List<RouteSample> ordered = usable.isEmpty() ? others.stream().sorted(quality).toList()
            : usable.stream().sorted(order).toList();
        return Stream.concat(zeros.stream(), ordered.stream()).toList();
    }

    static boolean hasRoom(RouteNode node, Map<String, Integer> leases) {
        return hasRoom(node, leases, false);
    }

    /**
     * A capacity of 0 means no limit; otherwise the lease count, 0 when absent, must stay below
     * it, so capacity 3 with 3 leases has no room.
     */
    static boolean hasRoom(RouteNode node, Map<String, Integer> leases, boolean needCapacity) {
        int capacity = RoutePolicy.capacity(node, needCapacity);
        return capacity == 0 || leases.getOrDefault(node.id(), 0) < capacity;
    }

    record Decision(RouteSample best, RouteSample target, boolean currentBest) {}

    static Decision decide(List<RouteSample> samples, Map<String, Integer> leases, RouteNode currentNode, LineMessages.PolicyState policy, boolean needCapacity) {
        if (currentNode == null) {
            return new Decision(null, null, false);
        }
        String currentAddress = addressKey(currentNode);
        if (currentAddress.isEmpty()) {
            return new Decision(null, null, false);
        }
        List<RouteSample> pool = pool(samples, leases, currentNode.id(), false, policy, needCapacity);
        List<RouteSample> ranked = order(pool, currentNode.id(), false, policy, needCapacity);
        if (ranked.isEmpty()) {
            return new Decision(null, null, false);
        }
        RouteSample best = ranked.getFirst();
        // When the current route ranks first, target becomes the best sample on a different route,
        // or null when there is none.
        boolean staying = sameRoute(best.node(), currentNode, currentAddress);
        RouteSample target = staying
            ? order(pool.stream().filter(sample -> !sameRoute(sample.node(), currentNode, currentAddress)).toList(), "", false, policy, needCapacity)
                .stream().findFirst().orElse(null)
            : best;
        return new Decision(best, target, staying);
    }

    /**
     * Passing needCapacity as true turns off the zero-node preference.
     */
    static Optional<RouteSample> manualTarget(List<RouteSample> samples, Map<String, Integer> leases, RouteNode currentNode) {
        return Optional.ofNullable(decide(samples, leases, currentNode,
            LineMessages.PolicyState.unknown(), true).target());
    }

    /**
     * Uses the same test that pool applies: measured when probing, reliable otherwise.
     */
    static List<String> failedZero(List<RouteSample> samples, boolean probe, String region) {
        return samples.stream().filter(s -> RoutePolicy.matchingZero(s.node(), region))
            .filter(s -> probe ? !s.measured() : !s.reliable()).map(s -> s.node().id()).toList();
    }

    static boolean zeroOnlyProbe(List<RouteNode> nodes, Map<String, Integer> leases, RouteNode currentNode, LineMessages.PolicyState policy) {
        return nodes.stream().anyMatch(node -> RoutePolicy.matchingZero(node, policy.region())
                && hasRoom(node, leases))
            || RoutePolicy.matchingZero(currentNode, policy.region()) && !policy.canExitZero();
    }

    /**
     * A node with id "entry" always counts as the current route.
     */
    private static boolean sameRoute(RouteNode candidate, RouteNode current, String currentAddress) {
        return candidate.id().equals(current.id()) || candidate.id().equals("entry")
            || addressKey(candidate).equals(currentAddress);
    }

    /**
     * Any parse failure yields an empty key, which decide treats as no decision.
     */
    private static String addressKey(RouteNode node) {
        try { return endpointKey(node.address()); } catch (RuntimeException ignored) { return ""; }
    }

    /**
     * IP literals are keyed by their raw bytes, so a four-byte IPv4 literal becomes ip: followed
     * by eight hex digits, a colon and the port; names that are not literals fall back to dns:
     * plus the endpoint key.
     */
    static String endpointKey(String value) {
        LineAddress.Endpoint endpoint = LineAddress.parse(value);
        try {
            InetAddress address = InetAddress.ofLiteral(endpoint.host());
            return "ip:" + HexFormat.of().formatHex(address.getAddress()) + ":" + endpoint.port();
        } catch (IllegalArgumentException ignored) {
            return "dns:" + endpoint.key();
        }
    }
}
