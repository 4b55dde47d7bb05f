/*
 * Runs one round of latency probes over primary nodes and then, only if needed, fallback nodes.
 * Each attempt's round-trip value is stored in a per-node array, and result completes with one
 * RouteSample per node. Quick mode takes 2 samples per node in two interleaved lanes under a 3 s
 * deadline, while batch mode takes 10 samples per node, two nodes at a time, under a 120 s
 * deadline. Fallback nodes are probed only when no primary node has a measured (quick) or reliable
 * (batch) sample. Whichever of finish or cancel runs first sets stopped, which makes every later
 * scheduled task and probe callback a no-op, and the object monitor guards values, active and
 * scheduled.
 */
package cn.daldevel.line;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

final class ProbeRound {
    /**
     * When a Pinger is supplied, no resolver is created and every probe goes straight to it.
     */
    interface Pinger {
        CompletableFuture<Long> ping(String address, int timeout);
    }

    /**
     * Replaced by an empty list on cancel, so methods read it once into a local.
     */
    private volatile List<RouteNode> nodes;
    private final Pinger pinger;
    private final ScheduledExecutorService timer;
    private final RouteResolver resolver;
    /**
     * Per node id, one slot per attempt, where -1 means no result yet or a failed probe.
     */
    private final Map<String, long[]> values = new LinkedHashMap<>();
    /**
     * Pending probes, completed with -1 on stop so their handlers run and remove them.
     */
    private final Set<CompletableFuture<Long>> active = new HashSet<>();
    private final List<ScheduledFuture<?>> scheduled = new ArrayList<>();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final CompletableFuture<List<RouteSample>> result = new CompletableFuture<>();
    /**
     * The first primaryCount entries of nodes are primary, and the rest are fallback.
     */
    private final int primaryCount;
    private boolean initial;
    private boolean fallbackStarted;
    /**
     * Counts finished primary lanes, and fallback starts only after all of them have finished.
     */
    private int quickLanesDone;
    final long diagnosticId = RouteDiagnostics.round();

    /**
     * No fallback, and a null pinger, so the round creates its own resolver and pings through
     * RouteProbe.
     */
    ProbeRound(List<RouteNode> nodes) {
        this(nodes, null, RouteProbe.TIMER);
    }

    ProbeRound(List<RouteNode> nodes, List<RouteNode> fallback) {
        this(nodes, fallback, null, RouteProbe.TIMER);
    }

    ProbeRound(List<RouteNode> nodes, Pinger pinger, ScheduledExecutorService timer) {
        this(nodes, List.of(), pinger, timer);
    }

    ProbeRound(List<RouteNode> nodes, List<RouteNode> fallback, Pinger pinger, ScheduledExecutorService timer) {
        // Fallback nodes follow the primary ones, so indices from primaryCount upward are
        // fallback.
        this.nodes = Stream.concat(nodes.stream(), fallback.stream()).toList();
        this.primaryCount = nodes.size();
        this.pinger = pinger;
        this.timer = timer;
        this.resolver = pinger == null ? new RouteResolver(diagnosticId) : null;
    }

    CompletableFuture<List<RouteSample>> start(boolean initial) {
        this.initial = initial;
        final long deadline;
        synchronized (this) {
            for (final RouteNode node : nodes) {
                // Two slots per node in quick mode and ten in batch mode, all starting at -1.
                final long[] samples = new long[initial ? 2 : 10];
                Arrays.fill(samples, -1L);
                values.put(node.id(), samples);
            }
            deadline = initial ? 3000L : 120000L;
        }
        RouteDiagnostics.event(
            "round_start",
            "round", diagnosticId,
            "quick", initial,
            "deadline_ms", deadline,
            "primary_nodes", primaryCount,
            "fallback_nodes", nodes.size() - primaryCount,
            "nodes", nodes.stream().map(RouteDiagnostics::node).toList()
        );
        // In quick mode this deadline is the only thing that calls finish, so quick results arrive
        // after 3 s.
        schedule(this::finish, deadline);
        if (initial) {
            // 两条车道交错推进，每条线路最多顺序尝试两次。
            for (int i = 0; i < Math.min(2, primaryCount); i++) {
                // Both primary lanes pass 0 as their base, so the lane started at index 1 also
                // reports as lane 0.
                quick(i, 0, 0, primaryCount);
            }
            // With no primary nodes no lane runs, so one completion is reported directly and the
            // fallback check proceeds.
            if (primaryCount == 0) {
                quickLaneDone(0);
            }
        } else {
            batch(0);
        }
        return result;
    }

    // 快速探测：沿车道每隔两个节点推进，一轮结束后回到车道起点开始第二轮。
    private void quick(int index, int attempt, int lane, int limit) {
        final List<RouteNode> current = nodes;
        if (stopped.get() || current.isEmpty()) {
            return;
        }
        // Reached only if a caller passes attempt 2 or more, because quickNext already ends a lane
        // after its second pass.
        if (attempt >= 2) {
            quickLaneDone(lane);
            return;
        }
        ping(current.get(index), attempt, 900).whenComplete((ignored, ignoredError) -> {
            quickNext(index, attempt, lane, limit);
        });
    }

    private void quickNext(int index, int attempt, int lane, int limit) {
        final int candidate = index + 2;
        if (candidate >= limit) {
            if (attempt == 0) {
                // The pass restarts at base plus the parity of the last index, e.g. with base 0
                // and limit 5 the lane 1, 3 restarts at 1, and the lane 0, 2, 4 restarts at 0.
                quick(lane + (index - lane) % 2, 1, lane, limit);
            } else {
                quickLaneDone(lane);
            }
            return;
        }
        quick(candidate, attempt, lane, limit);
    }

    private synchronized void quickLaneDone(int lane) {
        // Fallback lanes pass primaryCount as their base and are ignored here unless primaryCount
        // is 0, in which case fallbackStarted already blocks them.
        if (stopped.get() || lane != 0 || fallbackStarted) {
            return;
        }
        quickLanesDone++;
        // Nothing happens until every primary lane is done, and nothing happens when there are no
        // fallback nodes.
        if (quickLanesDone < Math.min(2, primaryCount) || primaryCount == nodes.size()) {
            return;
        }
        final boolean primarySucceeded = nodes.subList(0, primaryCount).stream()
            .anyMatch(node -> new RouteSample(node, values.get(node.id())).measured());
        if (primarySucceeded) {
            return;
        }
        fallbackStarted = true;
        RouteDiagnostics.event("zero_pool_failed_fallback", "round", diagnosticId, "quick", true);
        for (int i = 0; i < Math.min(2, nodes.size() - primaryCount); i++) {
            // Up to two fallback lanes, with base primaryCount and limit nodes.size(), walk the
            // fallback nodes the same way.
            quick(primaryCount + i, 0, primaryCount, nodes.size());
        }
    }

    private void batch(int index) {
        final List<RouteNode> current = nodes;
        if (stopped.get() || index >= current.size()) {
            finish();
            return;
        }
        // Reaching the first fallback index decides the round: any reliable primary ends it,
        // otherwise fallback probing begins.
        if (index >= primaryCount && !fallbackStarted && primaryCount < current.size()) {
            final boolean primarySucceeded = current.subList(0, primaryCount).stream()
                .anyMatch(node -> new RouteSample(node, values.get(node.id())).reliable());
            if (primarySucceeded) {
                finish();
                return;
            }
            fallbackStarted = true;
            RouteDiagnostics.event("zero_pool_failed_fallback", "round", diagnosticId, "quick", false);
        }
        if (resolver == null) {
            measureBatch(index);
            return;
        }
        // Until fallback starts, a batch never crosses into fallback indices.
        final int end = Math.min(index + 2, fallbackStarted ? current.size() : primaryCount);
        // Addresses of the batch are resolved first with failures ignored, then measuring
        // continues on the timer thread.
        CompletableFuture.allOf(current.subList(index, end).stream()
            .map(node -> resolver.resolve(node.address(), node.id(), 1500)
                .handle((ignored, ignoredError) -> null))
            .toArray(CompletableFuture[]::new))
            .whenComplete((ignored, ignoredError) -> schedule(() -> measureBatch(index), 0L));
    }

    private void measureBatch(int index) {
        final List<RouteNode> current = nodes;
        if (stopped.get()) {
            return;
        }
        // Example: 5 primary nodes give batches [0,1], [2,3] and [4], 10 s each.
        final int end = Math.min(index + 2, fallbackStarted ? current.size() : primaryCount);
        for (int nodeIndex = index; nodeIndex < end; nodeIndex++) {
            final RouteNode node = current.get(nodeIndex);
            // Ten pings per node, one every 1000 ms from 0 to 9000 ms.
            for (int attempt = 0; attempt < 10; attempt++) {
                final int step = attempt;
                schedule(
                    () -> ping(node, step, 900),
                    attempt * 1000L
                );
            }
        }
        // 本批全部探测发出后再推进下一批。
        schedule(() -> batch(end), 10000L);
    }

    private CompletableFuture<Long> ping(RouteNode node, int attempt, int timeout) {
        synchronized (this) {
            if (stopped.get()) {
                return CompletableFuture.completedFuture(-1L);
            }
            final long started = System.nanoTime();
            RouteDiagnostics.event(
                "probe_start",
                "round", diagnosticId,
                "node", node.id(),
                "attempt", attempt + 1,
                "timeout_ms", timeout
            );
            CompletableFuture<Long> probe;
            try {
                // Resolution uses 750 ms in quick mode and 1500 ms in batch mode.
                probe = pinger == null
                    ? RouteProbe.ping(
                        resolver.resolve(node.address(), node.id(), initial ? 750 : 1500),
                        timeout,
                        status -> RouteDiagnostics.event(
                            "probe_status",
                            "round", diagnosticId,
                            "node", node.id(),
                            "attempt", attempt + 1,
                            "status", status
                        )
                    )
                    : pinger.ping(node.address(), timeout);
            } catch (RuntimeException e) {
                // A synchronous failure becomes a failed future, so the handler below still runs
                // and records -1.
                probe = CompletableFuture.failedFuture(e);
            }
            final CompletableFuture<Long> pending = probe;
            active.add(pending);
            return pending.handle((value, error) -> {
                synchronized (this) {
                    active.remove(pending);
                    // After cancel, values is empty and get would return null, and after finish
                    // the samples must stay as they were, so writes stop once stopped is set.
                    if (!stopped.get()) {
                        values.get(node.id())[attempt] = error == null && value != null
                            ? value
                            : -1L;
                    }
                    RouteDiagnostics.event(
                        "probe_result",
                        "round", diagnosticId,
                        "node", node.id(),
                        "attempt", attempt + 1,
                        "rtt_ms", error == null && value != null ? value : -1L,
                        "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started),
                        "round_stopped", stopped.get(),
                        "error", error == null ? "" : error.getClass().getSimpleName()
                    );
                    // Callers get the same value that was stored, with -1 for any error or null
                    // value.
                    return error == null && value != null ? value : -1L;
                }
            });
        }
    }
    private synchronized void schedule(Runnable task, long delay) {
        if (stopped.get()) {
            return;
        }
        scheduled.add(timer.schedule(() -> {
            // cancel(false) does not stop a task that has already started, so the flag is checked
            // again when the task runs.
            if (!stopped.get()) {
                task.run();
            }
        }, delay, TimeUnit.MILLISECONDS));
    }

    synchronized void cancel() {
        // The compareAndSet lets only the first of cancel or finish tear down the round.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        RouteDiagnostics.event(
            "round_cancelled",
            "round", diagnosticId,
            "partial_samples", nodes.stream()
                .map(node -> Map.of("node", node.id(),
                    "rtt_ms", (Serializable) values.getOrDefault(node.id(), new long[0]).clone()))
                .toList()
        );
        if (resolver != null) {
            resolver.close();
        }
        scheduled.forEach(task -> task.cancel(false));
        // Iteration is over a copy because completing a probe runs its handler, which removes it
        // from active on this same thread.
        for (final CompletableFuture<Long> probe : List.copyOf(active)) {
            probe.complete(-1L);
        }
        nodes = List.of();
        values.clear();
        active.clear();
        scheduled.clear();
        // Callers see cancellation rather than a sample list.
        result.cancel(false);
    }

    private synchronized void finish() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        if (resolver != null) {
            resolver.close();
        }
        scheduled.forEach(task -> task.cancel(false));
        for (final CompletableFuture<Long> probe : List.copyOf(active)) {
            probe.complete(-1L);
        }
        RouteDiagnostics.event(
            "round_finished",
            "round", diagnosticId,
            "sampled_nodes", values.size()
        );
        // Nodes that were never probed still appear, with all samples at -1.
        result.complete(nodes.stream()
            .map(node -> new RouteSample(node, values.get(node.id())))
            .toList());
    }
}
