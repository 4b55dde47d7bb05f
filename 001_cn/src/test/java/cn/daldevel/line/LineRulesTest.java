package cn.daldevel.line;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The rules the line jobs rest on: the wire format, the heartbeat's timeouts and the latency triggers. */
class LineRulesTest {
    /**
     * Timestamps in these tests are nanoseconds, so 7 * SECOND is 7 s after the reset.
     */
    private static final long SECOND = 1_000_000_000L;

    @Test
    void wireFormatMatchesTheServerAndRejectsDamagedMessages() {
        assertArrayEquals(HexFormat.of().parseHex("02070000000000000001"), LineMessages.encode(new LineMessages.Ready(1)));
        assertEquals(new LineMessages.Usage(5, Map.of("a", 3)), LineMessages.read(HexFormat.of().parseHex("020400000000000000050001000161" + "00000003")));
        assertThrows(IllegalArgumentException.class, () -> LineMessages.read(HexFormat.of().parseHex("0207000000000000000100")));
        assertThrows(IllegalArgumentException.class, () -> LineMessages.read(HexFormat.of().parseHex("0107000000000000000001")));
        assertThrows(IllegalArgumentException.class, () -> new LineMessages.ClientProduct("4.13.8-26.3"));
    }

    @Test
    void twoTimeoutsAfterWarmupStallTheLinkAndALocalPauseDoesNot() {
        LinkHeartbeat heartbeat = new LinkHeartbeat();
        // The warm-up starts at this reset, so the probe sent at 1 s and still open at 7 s is not
        // counted.
        heartbeat.reset(0);
        heartbeat.sent(1, SECOND);
        assertFalse(heartbeat.timedOut(7 * SECOND), "a timeout in the warm-up does not count");
        // The test expects the probe sent at 21 s and still open at 27 s to be a first miss that
        // does not stall the link yet.
        heartbeat.sent(2, 21 * SECOND);
        assertFalse(heartbeat.timedOut(27 * SECOND));
        heartbeat.sent(3, 28 * SECOND);
        // The answer to probe 2 arrives after probe 3 has been sent, so no round trip is taken
        // from it.
        assertEquals(-1, heartbeat.reply(2, 29 * SECOND), "a late answer is not taken");
        // Probe 3 is still open at 34 s. Together with the earlier miss, that makes two, and the
        // link counts as stalled.
        assertTrue(heartbeat.timedOut(34 * SECOND));

        // A new reset starts a fresh warm-up and clears the misses counted above.
        heartbeat.reset(SECOND);
        assertFalse(heartbeat.clientTick(2 * SECOND));
        heartbeat.sent(1, 2 * SECOND);
        // Three seconds pass between client ticks (2 s to 5 s). That gap counts as a local pause,
        // not as a link fault.
        assertTrue(heartbeat.clientTick(5 * SECOND), "the client stood still");
        assertEquals(-1, heartbeat.reply(1, 5 * SECOND), "the request of before the pause is dropped");
        // After the pause the next probe is due at 6 s, not at once at 5 s.
        assertFalse(heartbeat.due(5 * SECOND));
        assertTrue(heartbeat.due(6 * SECOND));
    }

    @Test
    void highOrRisingLatencyTriggersAReprobeOnlyAfterWarmup() {
        LatencyMonitor high = new LatencyMonitor();
        high.reset(0);
        // These four samples of 600 land at 16 s to 19 s, before warm-up ends, so they raise no
        // trigger.
        for (int i = 0; i < 4; i++) high.update(16 * SECOND + i * SECOND, 600);
        assertEquals("", high.triggerReason(19 * SECOND + 1));
        // The same four samples at 20 s to 23 s fall after warm-up and do trigger.
        for (int i = 0; i < 4; i++) high.update(20 * SECOND + i * SECOND, 600);
        assertEquals("连续明显高延迟", high.triggerReason(23 * SECOND + 1));

        LatencyMonitor rising = new LatencyMonitor();
        rising.reset(0);
        // Twenty samples at 40 set the line's baseline. The eight samples at 260 that follow are
        // the sustained rise against it.
        for (int i = 0; i < 20; i++) rising.update(i * SECOND, 40);
        for (int i = 20; i < 28; i++) rising.update(i * SECOND, 260);
        assertEquals("相对线路基线持续变慢", rising.triggerReason(27 * SECOND + 1));
    }

    @Test
    void aQuickRoundWithoutPrimaryNodesProbesItsFallback() throws Exception {
        // The prober answers at once with 20, so the timer only has to run the round. It is shut
        // down in the finally block so its thread does not outlive the test.
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        try {
            RouteNode fallback = new RouteNode("f", "F", 0, "node.example:25570", 0, true, "CN");
            List<RouteSample> samples = new ProbeRound(List.of(), List.of(fallback),
                    (address, timeout) -> CompletableFuture.completedFuture(20L), timer).start(true).get(10, TimeUnit.SECONDS);
            assertTrue(samples.getFirst().measured());
        } finally {
            timer.shutdownNow();
        }
    }

    @Test
    void aTransferTicketCarriesTheScopeOnlyToItsTargetWhenTheClientStays() {
        // The scope is static. Each begin starts a new connection, which drops any ticket left
        // from the one before it.
        ServerDnsScope.begin("x.daldevel.cn", 25565);
        ServerDnsScope.catalog(List.of(new RouteNode("n", "N", 0, "node.example:25570", 0, true, "CN")));
        ServerDnsScope.transfer("node.example", 25570);
        // With false the client does not stay, so the next begin is a fresh connect and the ticket
        // is lost.
        ServerDnsScope.plan("node.example", 25570, false);
        ServerDnsScope.begin("node.example", 25570);
        assertFalse(ServerDnsScope.allows("node.example", 25570), "a fresh connect drops the ticket");

        ServerDnsScope.begin("x.daldevel.cn", 25565);
        ServerDnsScope.catalog(List.of(new RouteNode("n", "N", 0, "node.example:25570", 0, true, "CN")));
        ServerDnsScope.transfer("node.example", 25570);
        // The client stays, but the plan names a different host than the ticket does, so the
        // ticket does not carry over.
        ServerDnsScope.plan("other.example", 25570, true);
        ServerDnsScope.begin("other.example", 25570);
        assertFalse(ServerDnsScope.allows("node.example", 25570), "another target drops the ticket");
        // A host that was never in the catalog or on a ticket is never allowed.
        assertFalse(ServerDnsScope.allows("play.example.org", 25565));
    }

    @Test
    void restoredPacksAreReusedOnlyInTheirOrderOnTheNextConnectionWithTheSameNonce() {
        var a = new LineMessages.PackFingerprint(new UUID(1, 1), "https://p.example/a.zip", "a".repeat(40), true);
        var b = new LineMessages.PackFingerprint(new UUID(2, 2), "https://p.example/b.zip", "b".repeat(40), true);
        String scope = "c".repeat(64);
        UUID nonce = UUID.randomUUID();
        Object first = new Object(), second = new Object();
        PackContinuityState state = new PackContinuityState();
        // The first context on connection "first" records the packs a and b in that order, under
        // this nonce and scope.
        state.context(first, new LineMessages.PackContext(nonce, scope, 0, 1000, false, List.of()), List.of(a, b), 0);
        assertTrue(state.context(first, new LineMessages.PackContext(nonce, scope, 1, 1000, true, List.of(a, b)), List.of(a, b), 0));
        state.nativeTransfer(first, 1);
        state.disconnected(first, true);
        // The next connection brings a different nonce, so nothing is reused, and the decision
        // records the reason.
        assertFalse(state.context(second, new LineMessages.PackContext(UUID.randomUUID(), scope, 2, 1000, true, List.of(a, b)), List.of(a, b), 2));
        assertEquals("nonce_mismatch", state.decision());

        state.context(first, new LineMessages.PackContext(nonce, scope, 0, 1000, false, List.of()), List.of(a, b), 0);
        state.context(first, new LineMessages.PackContext(nonce, scope, 1, 1000, true, List.of(a, b)), List.of(a, b), 0);
        state.nativeTransfer(first, 1);
        // The second round keeps the same nonce, so connection "second" may reuse the packs.
        assertTrue(state.context(second, new LineMessages.PackContext(nonce, scope, 2, 1000, true, List.of(a, b)), List.of(a, b), 2));
        // b is offered before a, against the recorded order a then b.
        assertFalse(state.reuse(second, b, List.of(a, b), 3), "out of order");
        assertFalse(state.reuse(second, a, List.of(a, b), 4), "the plan is dropped after a mismatch");
    }
}
