/*
 * Picks and switches the network route for a managed connection. At login it answers an Offer with
 * a ranking built from multi-round probing. After joining, tick() sends hellos until the first
 * in-game Offer welcomes the client, then sends heartbeat usage requests and starts a background
 * probe when the monitor or heartbeat reports a stall. A finished probe goes through
 * RouteSelector.decide and, if a target exists, becomes a timed confirmation prompt. answer()
 * sends a claim only when the catalog signature, session generation and current endpoint still
 * match the snapshot taken when the prompt was armed. Async results are dropped when the
 * generation or active round no longer matches.
 */
package cn.daldevel.line;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-connection state lives here: joined() and disconnected() reset it, and every deadline is a
 * System.nanoTime value compared with tick()'s now.
 */
final class LineController {
    private static final Logger LOG = LoggerFactory.getLogger("DaldeVelLine");
    private final LatencyMonitor monitor = new LatencyMonitor();
    private final LinkHeartbeat heartbeat = new LinkHeartbeat();
    private final ConnectionNotice connectionNotice = new ConnectionNotice();
    private final ConfirmationBar confirmationBar = new ConfirmationBar();
    private Connection connection;
    /**
     * Catalog from the latest Offer; signature identifies that catalog and is compared against the
     * policy's and the probe's copies.
     */
    private List<RouteNode> nodes = List.of();
    private Map<String, Integer> usage = Map.of();
    private String current = "", signature = "";
    /**
     * Only trusted for claims while policy.signature() equals signature; otherwise answer() falls
     * back to a plain Claim.
     */
    private LineMessages.PolicyState policy = LineMessages.PolicyState.unknown();
    /**
     * Filled from the probe samples once a prompt is armed and sent with a PolicyClaim.
     */
    private List<String> pendingFailedZero = List.of();
    private RouteNode pending;
    /**
     * Snapshot taken by armPending; claimAllowed requires the live session to still match every
     * field.
     */
    private String pendingCurrentId = "", pendingCurrentEndpoint = "", pendingCatalog = "";
    /**
     * pendingGeneration of -1 means no prompt is armed; sequence is one counter shared by
     * heartbeat request ids and claim ids.
     */
    private long pendingGeneration = -1, promptUntil, cooldownUntil, autoCooldownUntil, sequence, claimRequest;
    private long joinedAt, lastHello, nextMonitorSummary;
    /**
     * -1 means no TAB latency has arrived since join.
     */
    private int tabLatency = -1;
    private long tabSamples;
    private boolean heartbeatStalled;
    /**
     * manual records whether the most recent round was user-requested; answer() and ClaimResult
     * handling read it after the round ends.
     */
    private boolean joined, welcomed, manual;
    private ProbeRound round;
    private LoginRounds loginRounds;

    /**
     * Treats the bytes as an Offer, cancels any running probes, stores the catalog, then either
     * probes before replying or replies at once with an empty ranking.
     */
    CompletableFuture<byte[]> login(byte[] data) {
        LineMessages.Offer offer = (LineMessages.Offer) LineMessages.read(data);
        LOG.info("线路登录查询：允许初次测试={}，客户端原始入口={}，自动分流入口={}", offer.initial(), LineSession.address(), LineSession.isEntry());
        cancel();
        nodes = offer.nodes(); usage = offer.usage(); current = offer.currentNodeId(); signature = offer.signature();
        LineSession.managed();
        // A policy tied to another catalog is discarded, so snapshots below never mix catalogs.
        if(!policy.signature().equals(signature)) policy = LineMessages.PolicyState.unknown();
        RouteDiagnostics.catalog("login", nodes, usage, current); LineSession.rememberNodes(nodes);
        RouteDiagnostics.event("login_offer", "initial", offer.initial(), "entry", LineSession.isEntry(), "generation", LineSession.generation());
        // Probing happens only for an initial offer while connected through the entry address;
        // every other case falls through to the immediate empty reply.
        if(offer.initial() && LineSession.isEntry()) {
            // The generation is captured before startSelection, and each callback compares against
            // it so results from an older login are ignored.
            long generation = LineSession.generation(); LineSession.startSelection();
            List<RouteNode> candidates = nodes.stream().filter(RouteNode::enabled).filter(ClientRegion::allowed)
                    .sorted(Comparator.comparingInt(RouteNode::priority)).toList();
            // Usage and policy are frozen here so a later Offer handled mid-probe cannot change
            // what this ranking uses.
            Map<String, Integer> usageSnapshot = Map.copyOf(usage);
            LineMessages.PolicyState policySnapshot = policy;
            LoginRounds rounds = new LoginRounds(candidates, usageSnapshot, policySnapshot, progress -> {
                // Progress from a superseded login is ignored; ROUND restarts the selection
                // display and NEXT advances it.
                if(generation != LineSession.generation()) return;
                if(progress.phase() == LoginRounds.Phase.ROUND) LineSession.startSelection();
                else if(progress.phase() == LoginRounds.Phase.NEXT) LineSession.nextSelectionRound();
            });
            loginRounds = rounds;
            LOG.info("登录多轮测速开始：仅检测有名额线路，每轮三秒、最多两个节点，失败继续后续优先级；地区={}", policy.region());
            // handle sees both success and failure; it returns a future that thenCompose flattens,
            // allowing an optionally delayed reply.
            return rounds.start().handle((samples, error) -> {
                // A ranking is only built on success within the same generation; errors and stale
                // rounds yield an empty list.
                List<String> ranked = error == null && generation == LineSession.generation()
                        ? RouteSelector.rank(samples, usageSnapshot, "", true, policySnapshot, false)
                        .stream().map(sample -> sample.node().id()).toList() : List.<String>of();
                if(error == null && generation == LineSession.generation())
                    RouteDiagnostics.selection(rounds.diagnosticId, samples, usageSnapshot, "", true, policySnapshot, false);
                RouteDiagnostics.event("login_reply", "round", rounds.diagnosticId, "ranked", ranked,
                        "stale", generation != LineSession.generation(), "error", error == null ? "" : error.getClass().getSimpleName());
                // True only when samples exist but none ranked, meaning every measured node
                // failed; null or empty samples do not count.
                boolean defaultFallback = error == null && samples != null && !samples.isEmpty() && ranked.isEmpty();
                if(generation == LineSession.generation()) {
                    if(defaultFallback) LineSession.selectionFallback();
                    else if(ranked.isEmpty()) LineSession.selectionFailed();
                    else LineSession.selectionDone();
                }
                LOG.info("登录前测速完成，可用候选 {} 条；仅全部实际测速失败允许默认回退={}", ranked.size(), defaultFallback);
                List<String> failedZero = error == null && generation == LineSession.generation()
                        ? RouteSelector.failedZero(samples, true, policySnapshot.region()) : List.of();
                // Precedence is ERROR, then SELECTED, then ALL_FAILED, then NO_AVAILABLE. Example:
                // two nodes sampled, both failed, no error: ranked is empty and defaultFallback is
                // true, so the status is ALL_FAILED.
                int status = error != null ? LineMessages.InitialResult.ERROR : !ranked.isEmpty() ? LineMessages.InitialResult.SELECTED
                        : defaultFallback ? LineMessages.InitialResult.ALL_FAILED : LineMessages.InitialResult.NO_AVAILABLE;
                // samples can be null when the rounds failed, hence the guard.
                List<String> sampledIds = samples == null ? List.of()
                        : samples.stream().map(sample -> sample.node().id()).toList();
                byte[] reply = LineMessages.encode(new LineMessages.InitialResult(offer.requestId(), ranked, failedZero, status, sampledIds));
                // Only the all-failed reply is held back, by 800 ms on RouteProbe's shared timer.
                if(!defaultFallback) return CompletableFuture.completedFuture(reply);
                CompletableFuture<byte[]> delayed = new CompletableFuture<>();
                RouteProbe.TIMER.schedule(() -> delayed.complete(reply), 800, TimeUnit.MILLISECONDS);
                return delayed;
            }).thenCompose(Function.identity());
        }
        // Non-initial offers, or offers not on the entry address, are answered without measuring
        // anything.
        return CompletableFuture.completedFuture(LineMessages.encode(new LineMessages.InitialResult(offer.requestId(), List.of())));
    }

    /**
     * Starts a fresh session: pending prompt cleared, monitor and heartbeat anchored to the join
     * time, cooldowns zeroed, any background round cancelled, then the first hello goes out.
     */
    void joined(Connection connection) {
        this.connection = connection; clearPending(); joined = true; welcomed = false;
        joinedAt = System.nanoTime(); lastHello = 0; monitor.reset(joinedAt); heartbeat.reset(joinedAt); heartbeatStalled = false;
        // First periodic network summary is due 60 s after joining.
        tabLatency = -1; tabSamples = 0; nextMonitorSummary = joinedAt + 60_000_000_000L;
        cooldownUntil = 0; autoCooldownUntil = 0; LineSession.joined();
        if(round != null) { round.cancel(); round = null; }
        sendHello();
    }

    void disconnected() {
        // Diagnostics are only recorded for sessions that were managed or had a catalog.
        if(LineSession.isManaged() || !nodes.isEmpty())
            RouteDiagnostics.event("disconnect", "current", current, "pending", pending != null);
        // Wipes the session; cancel() runs before the catalog is cleared so late probe completions
        // find round null and stop.
        joined = false; welcomed = false; connection = null; cancel();
        clearPending(); nodes = List.of(); usage = Map.of(); current = ""; signature = "";
        policy = LineMessages.PolicyState.unknown();
        nextMonitorSummary = 0; lastHello = 0; joinedAt = 0;
        claimRequest = 0; sequence = 0; autoCooldownUntil = 0; cooldownUntil = 0; promptUntil = 0; manual = false;
        heartbeatStalled = false;
        tabLatency = -1; tabSamples = 0;
        monitor.reset(0); heartbeat.reset(0); connectionNotice.clear();
    }

    /**
     * Each field is nulled before cancelling, so completion callbacks that compare round with
     * their own instance bail out.
     */
    private void cancel() {
        ProbeRound active = round; round = null; if(active != null) active.cancel();
        LoginRounds logins = loginRounds; loginRounds = null; if(logins != null) logins.cancel();
    }

    /**
     * Forgets the prompt and every snapshot claimAllowed depends on, and hides the confirmation
     * bar.
     */
    private void clearPending() {
        pending = null; pendingFailedZero = List.of(); promptUntil = 0; pendingGeneration = -1; pendingCatalog = "";
        pendingCurrentEndpoint = ""; pendingCurrentId = ""; confirmationBar.clear();
    }

    void policy(LineMessages.PolicyState state) { policy = state; }

    private void sendHello() {
        // Skipped when the session is unmanaged or the transport cannot send; lastHello only moves
        // when a hello is actually sent.
        if(!LineSession.isManaged() || !LineTransport.canSend()) return;
        send(new LineMessages.Hello()); lastHello = System.nanoTime();
    }

    /**
     * Runs once per client tick; does nothing unless joined to a managed session.
     */
    void tick(Minecraft client) {
        if(!joined || !LineSession.isManaged()) {
            return;
        }
        long now = System.nanoTime();
        // When clientTick reports true, the monitor restarts from now and the stall flag clears,
        // so that gap is not counted as network lag.
        if(heartbeat.clientTick(now)) {
            monitor.reset(now); heartbeatStalled = false;
            LOG.info("线路网络监测已忽略本地客户端线程停顿，重新预热；{}", heartbeat.diagnostics());
        }
        // Retries the hello at most once per second, only during the first 15 s after join and
        // until welcomed. Example: joined at 0 s, retries near 1 s, 2 s, and so on, none after 15
        // s.
        if(!welcomed && now - lastHello > 1_000_000_000L && now - joinedAt < 15_000_000_000L) {
            sendHello();
        }
        if(welcomed && LineTransport.canSend()) {
            // The stall flag stays set until a heartbeat reply or an auto trigger clears it.
            if(heartbeat.timedOut(now)) heartbeatStalled = true;
            // Each heartbeat takes the next sequence id, which heartbeat.reply later matches.
            if(heartbeat.due(now)) { long id = ++sequence; heartbeat.sent(id, now); send(new LineMessages.UsageRequest(id)); }
            if(now >= nextMonitorSummary) {
                LOG.info("线路网络监测：{}；{}；TAB={}ms / {} 次实际广播；后台测速={}，等待确认={}",
                        monitor.diagnostics(now), heartbeat.diagnostics(), tabLatency, tabSamples,
                        round != null, pending != null);
                RouteDiagnostics.event("network_summary", "monitor", monitor.diagnostics(now),
                        "heartbeat", heartbeat.diagnostics(), "tab_ms", tabLatency, "tab_samples", tabSamples,
                        "probing", round != null, "pending", pending != null);
                // Summaries repeat every 60 s while welcomed and able to send.
                nextMonitorSummary = now + 60_000_000_000L;
            }
        }
        if(pending != null) {
            confirmationBar.tick(promptUntil, now);
            // An unanswered prompt expires into a 30 s cooldown before another round may start.
            if(now >= promptUntil) {
                RouteDiagnostics.event("confirmation_expired", "node", pending.id());
                clearPending(); cooldownUntil = now + 30_000_000_000L;
            }
        }
        // Auto probing needs no running round, no open prompt, both cooldowns elapsed, and either
        // a heartbeat stall or a monitor trigger.
        if(welcomed && round == null && pending == null && now >= cooldownUntil && now >= autoCooldownUntil
                && (heartbeatStalled || monitor.triggered(now))) {
            LOG.info("后台网络卡顿检测触发：原因={}；{}；{}", heartbeatStalled
                    ? "当前连接连续两次往返超过6秒无回复" : monitor.triggerReason(now), monitor.diagnostics(now), heartbeat.diagnostics());
            RouteDiagnostics.event("auto_trigger", "reason", heartbeatStalled ? "heartbeat_timeout" : monitor.triggerReason(now),
                    "monitor", monitor.diagnostics(now), "heartbeat", heartbeat.diagnostics());
            // Flag and monitor are reset first so the next trigger needs fresh evidence; start()
            // also sets the 10-minute auto cooldown.
            heartbeatStalled = false; monitor.reset(now); start(false);
        }
    }

    void latency(int latency) {
        // Negative latencies and those outside a joined, managed session are ignored.
        if(joined && LineSession.isManaged() && latency >= 0) {
            tabLatency = latency; tabSamples++;
        }
    }

    void requestManual() {
        // Refused until the in-game Offer has welcomed this session.
        if(!joined || !welcomed || !LineSession.isManaged()) { LineClient.message(Component.literal("当前线路信息尚未就绪，请稍候重试。")); return; }
        // A running manual round is left alone; a running automatic round is cancelled and
        // replaced by a manual one.
        if(round != null) if(manual) return; else cancel();
        clearPending(); start(true);
    }

    /**
     * Only "true" or "false", in any case, are handled; any other value is silently ignored.
     */
    void answer(String value) {
        boolean accepted = value.equalsIgnoreCase("true");
        boolean declined = value.equalsIgnoreCase("false");
        if(!accepted && !declined) return;
        long now = System.nanoTime();
        // A missing or timed-out prompt is cleared and reported as expired.
        if(pending == null || now >= promptUntil) { clearPending(); LineClient.message(Component.literal("该请求已过期！如需切换节点，可重新输入 /line 进行测速。")); return; }
        RouteNode selected = pending;
        List<String> verifiedFailures = pendingFailedZero;
        // Must run before clearPending, because claimAllowed reads the pending snapshot that
        // clearPending erases; a decline skips the check.
        boolean controllerReady = !accepted || claimAllowed(selected);
        // Every valid answer, yes or no, starts a 30 s cooldown.
        clearPending(); cooldownUntil = now + 30_000_000_000L;
        RouteDiagnostics.event("confirmation_answer", "node", selected.id(), "switch", accepted);
        if(!accepted) LineClient.message(Component.literal("已拒绝此次线路更换请求").withStyle(ChatFormatting.RED));
        else if(!controllerReady) LineClient.message(Component.literal("目标线路已变化或暂不可切换，请重新输入 /line 测速。").withStyle(ChatFormatting.RED));
        else { claimRequest = ++sequence; send(policy.signature().equals(signature)
                ? new LineMessages.PolicyClaim(claimRequest, selected.id(), manual, verifiedFailures)
                : new LineMessages.Claim(claimRequest, selected.id())); }
    }

    void handle(byte[] data) {
        handle(data, System.nanoTime());
    }

    /**
     * Message dispatch; parse or handling RuntimeExceptions are logged by class name and dropped.
     */
    void handle(byte[] data, long now) {
        if(!LineSession.isManaged()) return;
        try {
            switch(LineMessages.read(data)) {
                case LineMessages.PolicyState state -> policy(state);
                case LineMessages.Offer offer -> {
                    // The current route before and after the new Offer is compared; a signature
                    // change or a change of current id or endpoint cancels probes and any prompt.
                    RouteNode previous = currentBaseline(nodes, current, LineSession.address());
                    RouteNode replacement = currentBaseline(offer.nodes(), offer.currentNodeId(), LineSession.address());
                    if(!signature.equals(offer.signature()) || !sameIdentity(previous, replacement)) { cancel(); clearPending(); }
                    nodes = offer.nodes(); signature = offer.signature(); current = offer.currentNodeId(); usage = offer.usage();
                    RouteDiagnostics.catalog("play_offer", nodes, usage, current); LineSession.rememberNodes(nodes);
                    // The first Offer after join marks the session welcomed, which stops hello
                    // retries and enables heartbeats.
                    if(joined) { welcomed = true; String currentName = nodeDisplayName(nodes, current);
                        if(connectionNotice.shouldShow(connection, currentName))
                            LineClient.message(Component.literal("当前为").append(nodeName(currentName)).append("线路，若感到卡顿，可输入 /line 重新选择线路。"));
                    }
                }
                // Usage is taken only from replies whose id does not exceed the latest sent id;
                // heartbeat.reply gives a latency, or a negative value when it yields none.
                case LineMessages.Usage reply -> { if(reply.requestId() <= sequence) usage = reply.usage();
                    int latency = heartbeat.reply(reply.requestId(), now);
                    if(latency >= 0) { heartbeatStalled = false; monitor.update(now, latency);
                        // Logged once, on the first heartbeat reply.
                        if(heartbeat.replies() == 1) LOG.info("线路网络监测已就绪：现有游戏连接每秒一次轻量往返，不依赖TAB广播；首个往返={}ms", latency);
                    }
                }
                case LineMessages.ClaimResult result -> { RouteDiagnostics.event("claim_result", "accepted", result.accepted(),
                        "matches_pending", result.requestId() == claimRequest, "manual", manual);
                    // Only a rejection of the latest claim is shown; the wording depends on
                    // whether the last round was manual.
                    if(!result.accepted() && result.requestId() == claimRequest)
                    LineClient.message(Component.literal(manual ? "目标线路已变化或暂不可切换，请重新输入 /line 测速。"
                            : "当前使用线路已是最优线路。").withStyle(ChatFormatting.RED)); }
                // Other message types are ignored.
                default -> {}
            }
        } catch(RuntimeException error) { LOG.warn("忽略不兼容的线路消息：{}", error.getClass().getSimpleName()); }
    }

    /**
     * Returns a fixed unknown label for a null or blank id, or an id missing from the catalog.
     */
    static String nodeDisplayName(List<RouteNode> nodes, String currentId) {
        if(currentId == null || currentId.isBlank()) return "未知";
        return nodes.stream().filter(node -> node.id().equals(currentId)).map(RouteNode::name).findFirst().orElse("未知");
    }

    /**
     * Uses the catalog entry for currentId if present; otherwise builds a synthetic "entry" node
     * at the lowest priority from the session address, or null if RouteNode rejects that address.
     */
    static RouteNode currentBaseline(List<RouteNode> nodes, String currentId, String address) {
        RouteNode catalogCurrent = nodes.stream().filter(node -> node.id().equals(currentId)).findFirst().orElse(null);
        if(catalogCurrent != null) return catalogCurrent;
        try { return new RouteNode("entry", "当前连接", Integer.MAX_VALUE, address, 0, true, "UNKNOWN"); }
        catch(IllegalArgumentException invalidAddress) { return null; }
    }

    /**
     * Builds and launches a probe round; manual selects user-facing messages and decision rules.
     */
    private void start(boolean manual) {
        this.manual = manual; long generation = LineSession.generation(); String probeSignature = signature;
        // The 10-minute auto cooldown is set at launch, so a stall during the round cannot trigger
        // another automatic round.
        autoCooldownUntil = System.nanoTime() + 600_000_000_000L;
        List<RouteNode> enabled = new ArrayList<>(nodes.stream().filter(RouteNode::enabled).filter(ClientRegion::allowed)
                .sorted(Comparator.comparingInt(RouteNode::priority)).toList());
        RouteNode baseline = currentBaseline(nodes, current, LineSession.address());
        // Without a usable current route there is nothing to compare against, so no round starts.
        if(baseline == null) {
            LOG.warn("当前线路身份或地址尚未就绪，已安全跳过本次检测");
            if(manual) LineClient.message(Component.literal("当前线路信息尚未就绪，请稍候重试。"));
            return;
        }
        // The baseline is probed first; for the synthetic entry node remove() matches nothing and
        // only addFirst has effect.
        enabled.remove(baseline); enabled.addFirst(baseline);
        List<RouteNode> immediate = enabled;
        List<RouteNode> fallback = List.of();
        // Automatic rounds under the zero policy probe first the baseline plus zero-matching nodes
        // with room; all remaining enabled nodes go in the second list given to ProbeRound.
        if(!manual && RouteSelector.zeroOnlyProbe(nodes, usage, baseline, policy)) {
            immediate = enabled.stream().filter(node -> RoutePolicy.matchingZero(node, policy.region())
                    && (node.id().equals(baseline.id()) || RouteSelector.hasRoom(node, usage))).toList();
            List<RouteNode> claimSet = immediate;
            fallback = enabled.stream().filter(node -> !claimSet.contains(node)).toList();
        }
        RouteDiagnostics.catalog(manual ? "manual_probe" : "auto_probe", nodes, usage, current);
        // Current endpoint is snapshotted so completeRound can tell whether the connection moved
        // during probing.
        RouteNode baselineSnapshot = baseline; String currentEndpoint = RouteSelector.endpointKey(baseline.address());
        LineClient.message(Component.literal(manual ? "正在检测线路延迟，大约需要两分钟，请稍候……"
                : "检测到网络出现卡顿，正在重新寻找最优线路……").withStyle(ChatFormatting.YELLOW));
        ProbeRound active = new ProbeRound(immediate, fallback); this.round = active;
        LOG.info("{}测速开始：{} 条优先检测线路、{} 条仅失败后检测，每条 10 秒，至少9/10成功，最多同时 2 条",
                manual ? "主动" : "自动", immediate.size(), fallback.size());
        // Completion is handed to the client thread with everything captured at launch.
        active.start(false).whenComplete((samples, error) -> Minecraft.getInstance().execute(() ->
                completeRound(active, generation, probeSignature, baselineSnapshot, currentEndpoint, manual, samples, error)));
    }

    private void completeRound(ProbeRound active, long generation, String probeSignature, RouteNode baseline,
                               String currentEndpoint, boolean manual, List<RouteSample> samples, Throwable error) {
        // Dropped when another round replaced this one, the generation changed, or the client
        // left.
        if(round != active || generation != LineSession.generation() || !joined) return;
        round = null;
        // Both cooldowns restart from completion time, so the next auto round is at least 10
        // minutes away.
        cooldownUntil = System.nanoTime() + 30_000_000_000L;
        autoCooldownUntil = System.nanoTime() + 600_000_000_000L;
        // A changed catalog or current route invalidates the samples, so no prompt is shown.
        if(!probeSignature.equals(signature) || !sameCurrent(baseline, currentEndpoint)) {
            clearPending(); RouteDiagnostics.event("selection_stale", "round", active.diagnosticId,
                    "reason", "identity_or_catalog_changed"); return;
        }
        if(error != null) { LOG.warn("线路测速未完成：{}", error.getClass().getSimpleName()); inconclusive(manual); return; }
        RouteDiagnostics.selection(active.diagnosticId, samples, usage, baseline.id(), false, policy, manual);
        RouteSelector.Decision decision = RouteSelector.decide(samples, usage, baseline, policy, manual);
        Optional<RouteSample> target = Optional.ofNullable(decision.target());
        RouteDiagnostics.event("route_decision", "round", active.diagnosticId, "manual", manual,
                "current", baseline.id(), "optimal", decision.best() == null ? "" : decision.best().node().id(),
                "current_optimal", decision.currentBest(),
                "target", target.map(sample -> sample.node().id()).orElse(""), "region", policy.region(),
                "regional_players", policy.regionalPlayers(), "zero_capacity", policy.zeroCapacity(),
                "zero_occupied", policy.zeroOccupied(), "can_exit_zero", policy.canExitZero());
        // No target with no reliable sample is inconclusive; no target with some reliable sample
        // means the current route stands.
        if(target.isEmpty() && samples.stream().noneMatch(RouteSample::reliable)) {
            inconclusive(manual); return;
        }
        LOG.info("稳定测速完成：{} 条有结果，找到更佳线路={}", samples.size(), target.isPresent());
        // pendingFailedZero is set after offer() because armPending clears it first; reversing
        // these would send an empty list with the claim.
        if(target.isPresent()) { offer(target.get().node(), manual, decision.currentBest()); pendingFailedZero = RouteSelector.failedZero(samples, false, policy.region()); }
        else none(manual);
    }

    /**
     * Both absent counts as the same; otherwise id and endpoint key must both match.
     */
    private static boolean sameIdentity(RouteNode previous, RouteNode replacement) {
        if(previous == null) return replacement == null;
        return replacement != null && previous.id().equals(replacement.id())
                && RouteSelector.endpointKey(previous.address()).equals(RouteSelector.endpointKey(replacement.address()));
    }

    /**
     * True only if the live current route keeps the same id and endpoint key as at probe start.
     */
    private boolean sameCurrent(RouteNode baseline, String endpoint) {
        RouteNode live = currentBaseline(nodes, current, LineSession.address());
        return live != null && live.id().equals(baseline.id())
                && RouteSelector.endpointKey(live.address()).equals(endpoint);
    }

    /**
     * Approves a claim only if the session still matches the armed snapshot and the target is
     * still in the catalog, enabled, allowed, has room, keeps its endpoint, and differs from the
     * current route by both id and endpoint.
     */
    private boolean claimAllowed(RouteNode node) {
        RouteNode live = currentBaseline(nodes, current, LineSession.address());
        RouteNode entry = nodes.stream().filter(item -> item.id().equals(node.id())).findFirst().orElse(null);
        return joined && LineSession.isManaged() && pendingGeneration == LineSession.generation()
                && pendingCatalog.equals(signature) && live != null && live.id().equals(pendingCurrentId)
                && RouteSelector.endpointKey(live.address()).equals(pendingCurrentEndpoint)
                && entry != null && entry.enabled() && ClientRegion.allowed(entry)
                && RouteSelector.hasRoom(entry, usage, manual)
                && RouteSelector.endpointKey(entry.address()).equals(RouteSelector.endpointKey(node.address()))
                && !entry.id().equals(live.id()) && !RouteSelector.endpointKey(entry.address()).equals(RouteSelector.endpointKey(live.address()));
    }

    /**
     * Chat replies for no better route and too few valid samples, worded by manual.
     */
    private void none(boolean manual) { LineClient.message(Component.literal(manual ? "暂无其他可用线路，请稍后重试。" : "当前使用线路已是最优线路。").withStyle(ChatFormatting.RED)); }
    private void inconclusive(boolean manual) { LineClient.message(Component.literal(manual
            ? "本次测速有效样本不足，暂无其他可用线路，请稍后重试。"
            : "本次测速有效样本不足，已保留当前线路。可稍后输入 /line 重试。").withStyle(ChatFormatting.YELLOW)); }
    private void offer(RouteNode node, boolean manual) { offer(node, manual, false); }
    /**
     * Arms the prompt first and shows nothing if that fails; then shows the countdown bar and the
     * offer, clickable buttons and typed-command hint.
     */
    private void offer(RouteNode node, boolean manual, boolean currentOptimal) {
        long now = System.nanoTime();
        if(!armPending(node, now)) return;
        RouteDiagnostics.event("confirmation_offer", "node", node.id(), "timeout_seconds", 120);
        Minecraft client = Minecraft.getInstance();
        confirmationBar.show(ClientSurfaces.bossOverlay(client), promptUntil, now);
        LineClient.message(Component.literal(currentOptimal ? "检测到当前线路已是理论最优线路，但可以尝试" : "发现更快的线路").withStyle(ChatFormatting.YELLOW)
                .append(nodeName(node.name())).append(currentOptimal ? "线路，是否切换？" : "，是否切换？"));
        LineClient.message(button("【是】", true, ChatFormatting.GREEN).append(" ").append(button("【否】", false, ChatFormatting.RED)));
        LineClient.message(Component.literal("也可以输入 /line true 进行线路切换，输入 /line false 保留在当前线路，请在2分钟内做出选择。"));
    }

    /**
     * Records the prompt deadline and the generation, catalog and current-route snapshot that
     * answer() and claimAllowed check later.
     */
    private boolean armPending(RouteNode node, long now) {
        clearPending(); RouteNode baseline = currentBaseline(nodes, current, LineSession.address());
        if(baseline == null) return false;
        pending = node; promptUntil = now + ConfirmationBar.DURATION;
        pendingGeneration = LineSession.generation(); pendingCatalog = signature;
        pendingCurrentId = baseline.id(); pendingCurrentEndpoint = RouteSelector.endpointKey(baseline.address());
        return true;
    }
    private MutableComponent nodeName(String name) { return Component.literal("【" + name + "】").withStyle(style -> style.withColor(0xFF80AB)); }
    private MutableComponent button(String label, boolean accept, ChatFormatting color) {
        // Clicking runs "/line true" or "/line false", the same values answer() accepts.
        return Component.literal(label).withStyle(Style.EMPTY.withColor(color).withClickEvent(new ClickEvent.RunCommand("/line " + accept))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(accept ? "切换节点" : "留在当前节点"))));
    }
    /**
     * Every outgoing message is encoded by LineMessages and handed to LineTransport.
     */
    private void send(LineMessages.Message message) { LineTransport.send(LineMessages.encode(message)); }

}
