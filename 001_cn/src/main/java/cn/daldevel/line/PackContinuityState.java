/*
 * Tracks whether the pack list a client already holds can be reused after its connection changes.
 * A SCOPE context binds a scope to the connection. A PREPARE context on that same connection
 * snapshots the active fingerprints into a ticket with a deadline, and nativeTransfer then flags
 * the ticket. A later context from a different connection that matches the ticket's nonce, scope
 * and packs turns it into an ordered plan. reuse consumes that plan one fingerprint at a time, and
 * any mismatch calls invalidate, which drops the ticket and plan but keeps connection and scope.
 * decision holds a short reason code for the most recent outcome.
 */
package cn.daldevel.line;

import java.util.List;
import java.util.UUID;

public final class PackContinuityState {
    // 记录一次准备阶段生成的会话绑定票据；连接对象和时限必须同时吻合才可复用。
    private record Ticket(
        Object connection,
        UUID nonce,
        String scope,
        List<LineMessages.PackFingerprint> packs,
        long expires,
        boolean transferred
    ) {}

    // 保存当前活动会话、尚未消费的补偿计划与上一个决策。
    private Object connection;
    private String scope;
    private Ticket prepared;
    /**
     * Non-null only after a successful restore, and reuse refuses every offer while it is null.
     */
    private Object restoredConnection;
    private List<LineMessages.PackFingerprint> expected = List.of();
    /**
     * Index into expected of the only fingerprint reuse will accept next.
     */
    private int next;
    /**
     * Plan deadline on the same clock as now; lifetimeMillis is multiplied by 1_000_000, so now
     * must be in nanoseconds.
     */
    private long expires;
    private String decision = "idle";

    // 记录上下文阶段与服务端列表；只有完整匹配准备阶段的原生转移/补偿阶段会产生补偿计划。
    public boolean context(
        Object source,
        LineMessages.PackContext context,
        List<LineMessages.PackFingerprint> active,
        long now
    ) {
        // A null source changes no state except decision.
        if (source == null) {
            decision = "no_connection";
            return false;
        }
        if (context.phase() == LineMessages.PackContext.SCOPE) {
            // A repeated SCOPE with the same scope and connection keeps any ticket or plan, while
            // a new scope or a new connection discards them first.
            if (scope != null && (!scope.equals(context.scope()) || connection != source)) {
                invalidate();
            }
            scope = context.scope();
            connection = source;
            decision = "scope_only";
            return false;
        }
        if (context.phase() == LineMessages.PackContext.PREPARE) {
            // PREPARE always clears the old ticket and plan before any check, so a failed prepare
            // leaves no ticket behind.
            invalidate();
            // The prepare must come from the connection that sent the SCOPE, and must carry the
            // scope recorded for it.
            if (connection != source) {
                decision = "source_connection";
                return false;
            }
            if (!context.scope().equals(scope)) {
                decision = "source_scope";
                return false;
            }
            if (!context.complete()) {
                decision = "source_incomplete";
                return false;
            }
            if (active == null || active.isEmpty()) {
                decision = "source_not_active";
                return false;
            }
            if (!PackContinuityIdentity.completeSet(context.packs(), active)) {
                decision = "source_set_mismatch";
                return false;
            }
            // The ticket holds an unmodifiable snapshot of active, and expires lifetime
            // milliseconds later, e.g. lifetime 5000 at now 1_000 gives 5_000_001_000.
            prepared = new Ticket(
                source,
                context.nonce(),
                scope,
                List.copyOf(active),
                now + context.lifetimeMillis() * 1_000_000L,
                false
            );
            decision = "prepared_native_order";
            return true;
        }
        // Every phase other than SCOPE and PREPARE is a restore attempt, and the ticket is read
        // before invalidate clears it, so each ticket gets exactly one attempt.
        final Ticket candidate = prepared;
        invalidate();
        connection = source;
        // The null case counts as in time only so the expression stays defined, because the null
        // ticket is reported first below.
        final boolean withinDeadline = candidate == null || now < candidate.expires;
        // The restore must come from a different connection than the prepare, and
        // candidate.packs.equals(active) is order-sensitive, so the same packs in another order
        // fail.
        final boolean matched = candidate != null
            && candidate.transferred
            && candidate.connection != source
            && withinDeadline
            && candidate.nonce.equals(context.nonce())
            && candidate.scope.equals(context.scope())
            && context.complete()
            && PackContinuityIdentity.completeSet(context.packs(), candidate.packs)
            && candidate.packs.equals(active);
        scope = context.scope();
        if (!matched) {
            // The reasons are tested in the same order as the conditions of matched, so the first
            // failing check is named; when all earlier checks pass, only the equality with active
            // can have failed.
            decision = candidate == null
                ? "no_prepared_ticket"
                : !candidate.transferred
                    ? "no_native_transfer"
                : candidate.connection == source
                    ? "same_connection"
                    : !withinDeadline
                        ? "ticket_expired"
                        : !candidate.nonce.equals(context.nonce())
                            ? "nonce_mismatch"
                            : !candidate.scope.equals(context.scope())
                                ? "scope_mismatch"
                                : !context.complete()
                                    ? "restore_incomplete"
                                    : !PackContinuityIdentity.completeSet(context.packs(), candidate.packs)
                                        ? "restore_set_mismatch"
                                        : "native_stack_changed";
            return false;
        }
        restoredConnection = source;
        expected = candidate.packs;
        // The plan keeps the earlier of the two deadlines, e.g. ticket expiry 10 s and now 8 s
        // with a 5 s lifetime give 10 s.
        expires = Math.min(candidate.expires, now + context.lifetimeMillis() * 1_000_000L);
        decision = "restored_native_order";
        return true;
    }

    // 仅当票据属于同一连接且未过期时标记为已原生转移；否则放弃全部状态。
    public void nativeTransfer(Object source, long now) {
        final Ticket candidate = prepared;
        // A ticket can only be flagged by its own connection, and only before expiry; anything
        // else discards all pending state.
        if (candidate == null || candidate.connection != source || now >= candidate.expires) {
            invalidate();
            return;
        }
        // Ticket is an immutable record, so the flag is set by replacing it with a copy.
        prepared = new Ticket(
            candidate.connection,
            candidate.nonce,
            candidate.scope,
            candidate.packs,
            candidate.expires,
            true
        );
    }

    // 已原生转移的准备连接在转移中断开时保留票据；当前连接的其它断开会放弃缓存身份与补偿计划。
    public void disconnected(Object source, boolean restartingDuringTransfer) {
        // A flagged ticket survives a disconnect of its own connection during a transfer restart,
        // and the method returns before the connection fields are touched.
        if (restartingDuringTransfer && prepared != null
            && prepared.connection == source
            && prepared.transferred) {
            return;
        }
        // Disconnects of any connection other than the current one are ignored.
        if (source == connection) {
            invalidate();
            connection = null;
            scope = null;
        }
    }

    // 只接受补偿计划中的下一项；任何重排、补偿外内容或连接变化都放弃剩余计划。
    public boolean reuse(
        Object source,
        LineMessages.PackFingerprint pack,
        List<LineMessages.PackFingerprint> active,
        long now
    ) {
        if (restoredConnection == null) {
            decision = "no_restored_ticket";
            return false;
        }
        // With expected [A, B], offering A then B succeeds twice, and a third offer fails because
        // next reaches the size; offering B first fails and drops the whole plan.
        final boolean accepted = source == restoredConnection
            && now < expires
            && next < expected.size()
            && active != null
            && expected.equals(active)
            && PackContinuityIdentity.same(expected.get(next), pack);
        if (!accepted) {
            invalidate();
            decision = "offer_or_native_mismatch";
            return false;
        }
        next++;
        decision = "retained_active_content";
        return true;
    }

    /**
     * Clears the ticket and the plan but leaves connection and scope, so a following PREPARE on
     * the same connection can still pass its checks.
     */
    public void invalidate() {
        prepared = null;
        restoredConnection = null;
        expected = List.of();
        next = 0;
        expires = 0L;
        decision = "invalidated";
    }

    public String decision() {
        return decision;
    }

    /**
     * Unlike invalidate, this also forgets the bound connection and scope.
     */
    public void reset() {
        invalidate();
        scope = null;
        connection = null;
    }
}
