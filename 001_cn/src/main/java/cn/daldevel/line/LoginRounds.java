/*
 * Runs route probing as a sequence of batches. The constructor keeps enabled nodes with room,
 * sorts them by tier and cuts batches of at most two same-tier nodes. start probes the first
 * batch. Each completion then either finishes or schedules the next batch on the timer after
 * pauseMillis. Samples accumulate across batches and the result future completes with all of them;
 * a batch error fails it, and cancel stops the pending timer and the active probe. State changes
 * happen under this object's lock.
 */
package cn.daldevel.line;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/// 在有限的优先级轮次中驱动登录路由搜索。
final class LoginRounds {
    /**
     * ROUND marks a batch start, NEXT a wait before the next batch when no usable route has been
     * found yet, and FINISHED the end.
     */
    enum Phase { ROUND, NEXT, FINISHED }
    /// 轮次进度。
    record Progress(Phase phase, int round, int priority, int completed, int total) {}

    // 每个批次最多包含两个同层级节点，批次按层级排序。
    private final List<List<RouteNode>> batches = new ArrayList<>();
    private final List<RouteSample> measured = new ArrayList<>();
    private final Map<String, Integer> usage;
    private final LineMessages.PolicyState policy;
    private final Consumer<Progress> progress;
    private final ScheduledExecutorService timer;
    private final Function<List<RouteNode>, ProbeRound> factory;
    private final long pauseMillis;
    private final CompletableFuture<List<RouteSample>> result = new CompletableFuture<>();
    /**
     * The batch now probing; complete drops results from any other round, so stale callbacks have
     * no effect.
     */
    private ProbeRound active;
    private ScheduledFuture<?> next;
    private boolean stopped;
    /**
     * Number of batches already started, also used as the 1-based round number in events.
     */
    private int index;
    private int total;
    final long diagnosticId = RouteDiagnostics.round();

    LoginRounds(List<RouteNode> availableNodes, Map<String, Integer> usage,
            LineMessages.PolicyState policy, Consumer<Progress> progress) {
        this(availableNodes, usage, policy, progress, RouteProbe.TIMER, ProbeRound::new, 800L);
    }

    // 可注入定时器、轮次工厂与轮次间隔。
    LoginRounds(List<RouteNode> availableNodes, Map<String, Integer> usage,
            LineMessages.PolicyState policy, Consumer<Progress> progress,
            ScheduledExecutorService timer,
            Function<List<RouteNode>, ProbeRound> factory, long pauseMillis) {
        // Caps the node count at MAX_NODES and the pause at 0 to 1000 ms.
        if (availableNodes.size() > LineMessages.MAX_NODES || pauseMillis < 0L || pauseMillis > 1_000L) throw new IllegalArgumentException("bounded login rounds required");
        this.usage = Map.copyOf(usage);
        this.policy = Objects.requireNonNull(policy);
        this.progress = Objects.requireNonNull(progress);
        this.timer = timer; this.factory = factory; this.pauseMillis = pauseMillis;
        // 按层级排序：与当前区域匹配的零优先级节点为 0，其余取其优先级。
        List<RouteNode> eligible = availableNodes.stream().filter(RouteNode::enabled)
                .filter(n -> RouteSelector.hasRoom(n, usage))
                .sorted(Comparator.comparingInt(this::tier)).toList();
        // Duplicate ids are checked only among eligible nodes, after filtering.
        if (eligible.stream().map(RouteNode::id).distinct().count() != eligible.size()) throw new IllegalArgumentException("duplicate login node");
        for (int i = 0; i < eligible.size();) {
            int next = i + 1;
            while (next < eligible.size() && next - i < 2 && tier(eligible.get(next)) == tier(eligible.get(i))) next++;
            batches.add(List.copyOf(eligible.subList(i, next))); i = next;
        }
        // Counts eligible nodes only, so progress totals exclude disabled or full nodes.
        total = eligible.size();
    }

    private int tier(RouteNode target) {
        return RoutePolicy.matchingZero(target, policy.region()) ? 0 : RoutePolicy.priority(target);
    }

    synchronized CompletableFuture<List<RouteSample>> start() {
        if (active != null || stopped) throw new IllegalStateException("login rounds already started");
        advance();
        return result;
    }

    private synchronized void advance() {
        if (stopped) return;
        if (index >= batches.size()) { finish(); return; }
        List<RouteNode> current = batches.get(index++);
        // Each batch is single-tier, so its first node gives the batch priority.
        progress.accept(new Progress(Phase.ROUND, index, tier(current.getFirst()), measured.size(), total));
        RouteDiagnostics.event("login_round_start", "selection", diagnosticId, "round_index", index,
                "priority", tier(current.getFirst()), "nodes", current.stream().map(RouteNode::id).toList());
        ProbeRound round = factory.apply(current);
        active = round;
        // Completion can arrive on another thread; complete takes the lock again and checks that
        // this round is still active.
        round.start(true).whenComplete((samples, error) -> complete(round, samples, error));
    }

    private synchronized void complete(ProbeRound finished, List<RouteSample> samples, Throwable error) {
        if (stopped || active != finished) return;
        active = null;
        if (error != null) {
            stopped = true;
            result.completeExceptionally(error);
            return;
        }
        measured.addAll(samples);
        // The goal is met once any measured sample is a zero-priority node matching the region or
        // is quickly usable.
        boolean goalMet = measured.stream().anyMatch(sample -> sample.measured()
                && (RoutePolicy.matchingZero(sample.node(), policy.region()) || sample.quickUsable()));
        // Stops when batches run out, or when the goal is met and the next batch has a different
        // tier. For example, a goal met in a tier 0 batch still runs a following tier 0 batch, but
        // stops before tier 1.
        if (index >= batches.size() || goalMet && tier(batches.get(index).getFirst()) != tier(samples.getFirst().node())) {
            finish();
            return;
        }
        if (!goalMet) progress.accept(new Progress(Phase.NEXT, index, tier(batches.get(index).getFirst()), measured.size(), total));
        RouteDiagnostics.event("login_next_round", "selection", diagnosticId, "completed_rounds", index,
                "next_priority", tier(batches.get(index).getFirst()), "remaining_nodes", total - measured.size());
        // advance runs later on the timer thread and first checks stopped, so a cancel in the gap
        // prevents the next batch.
        next = timer.schedule(this::advance, pauseMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs only under the lock, from advance or complete.
     */
    private void finish() {
        stopped = true;
        progress.accept(new Progress(Phase.FINISHED, index, -1, measured.size(), total));
        result.complete(List.copyOf(measured));
    }

    synchronized void cancel() {
        if (stopped) return;
        stopped = true;
        // Neither cancel interrupts running work; the future is cancelled last so waiters see
        // cancellation rather than a partial result.
        if (next != null) next.cancel(false);
        if (active != null) active.cancel();
        active = null;
        result.cancel(false);
    }
}
