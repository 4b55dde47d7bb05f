/*
 * Static structured event logging for routing rounds. configure creates the session log under a
 * "logs" subdirectory and registers a shutdown hook to close it. Until configure has run, event
 * drops everything. The node, catalog and selection helpers turn routing data into key/value maps
 * and pass them to event.
 */
package cn.daldevel.line;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class RouteDiagnostics {
    private static final AtomicLong ROUNDS = new AtomicLong();
    private static volatile RoutingSessionLog LOG;

    static void configure(Path directory) {
        // Once a log exists, later calls have no effect.
        if (LOG != null) {
            return;
        }
        LOG = new RoutingSessionLog(directory.resolve("logs"));
        LOG.cleanPrevious();
        Runtime.getRuntime().addShutdownHook(
            new Thread(RouteDiagnostics::close, "MeowLine-Session-Cleanup")
        );
    }

    static void close() {
        // The volatile field is read once so the null check and the use see the same log.
        final RoutingSessionLog log = LOG;
        if (log != null) {
            log.close();
        }
    }

    static void event(String event, Object... fields) {
        final RoutingSessionLog log = LOG;
        if (log == null) {
            return;
        }
        final Map<String, Object> payload = new LinkedHashMap<>();
        // Fields alternate key and value, so event("x", "round", 3, "quick", true) yields
        // {round=3, quick=true} in argument order; an odd count throws an index exception, and a
        // non-String key throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            payload.put((String) fields[i], fields[i + 1]);
        }
        log.event(event, payload);
    }

    static long round() {
        // Rounds are numbered from 1 upward within a JVM.
        return ROUNDS.incrementAndGet();
    }

    static Map<String, Object> node(RouteNode node) {
        final Map<String, Object> value = new LinkedHashMap<>();
        value.put("id", node.id());
        value.put("name", node.name());
        value.put("priority", node.priority());
        value.put("enabled", node.enabled());
        value.put("region", node.region());
        value.put("capacity", node.maxPlayers());
        return value;
    }

    static void catalog(String phase, List<RouteNode> nodes, Map<String, Integer> usage, String current) {
        event(
            "catalog",
            "phase", phase,
            "current", current,
            "mainland", ClientRegion.mainland(),
            "region_detection", ClientRegion.detectionState(),
            "usage", Map.copyOf(usage),
            "nodes", nodes.stream().map(node -> {
                final Map<String, Object> value = node(node);
                // Each node also records whether ClientRegion allows it.
                value.put("allowed", ClientRegion.allowed(node));
                return value;
            }).toList()
        );
    }

    static void selection(long round,
                          List<RouteSample> samples,
                          Map<String, Integer> usage,
                          String current,
                          boolean initial) {
        // Defaults to an unknown policy and a non-redirectable selection.
        selection(round, samples, usage, current, initial,
            LineMessages.PolicyState.unknown(), false);
    }

    static void selection(long round,
                          List<RouteSample> samples,
                          Map<String, Integer> usage,
                          String current,
                          boolean initial,
                          LineMessages.PolicyState policy,
                          boolean redirectable) {
        // Ranking goes through RouteSelector with the same inputs, so the logged order is what the
        // selector produces.
        final List<RouteSample> ranked = RouteSelector.rank(
            samples,
            usage,
            current,
            initial,
            policy,
            redirectable
        );
        // Zero-pool applies only to non-redirectable selections whose top-ranked node is a
        // priority-0 node in the client's region.
        final boolean zeroPool = !redirectable
            && !ranked.isEmpty()
            && RoutePolicy.matchingZero(
            ranked.getFirst().node(),
            policy.region()
        );
        // A sample qualifies when it is measured, is the current node or has room, and passes the
        // quick or full usability test for the mode.
        final boolean qualified = samples.stream().anyMatch(sample -> sample.measured()
            && (sample.node().id().equals(current)
                || RouteSelector.hasRoom(sample.node(), usage, redirectable))
            && (initial ? sample.quickUsable() : sample.usable()));
        event(
            "selection",
            "round", round,
            "quick", initial,
            "manual", redirectable,
            "current", current,
            "current_included", true,
            "minimum_success_ratio", initial ? 0.0 : 0.9,
            "policy", ranked.isEmpty()
                ? "no_eligible_routes"
                : zeroPool
                    ? "same_region_zero_pool"
                    : qualified
                        ? "qualified_priority_then_mean"
                        : "no_qualified_mean_fallback",
            "ranked", ranked.stream().map(sample -> sample.node().id()).toList(),
            "selected", ranked.isEmpty() ? "" : ranked.getFirst().node().id(),
            "usage", Map.copyOf(usage),
            "samples", samples.stream().map(sample -> {
                final Map<String, Object> value = node(sample.node());
                value.put("rtt_ms", sample.rawSamples());
                value.put("measured", sample.measured());
                value.put("successful", sample.successful());
                value.put("total", sample.rawSamples().length);
                value.put("reliable", sample.reliable());
                // mean_ms is null when no sample was measured.
                value.put("mean_ms", sample.measured() ? sample.mean() : null);
                value.put("qualified", initial ? sample.quickUsable() : sample.usable());
                value.put("has_room", RouteSelector.hasRoom(sample.node(), usage, redirectable));
                return value;
            }).toList()
        );
    }
}
