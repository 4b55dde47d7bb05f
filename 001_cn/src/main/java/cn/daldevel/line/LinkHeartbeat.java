/*
 * Tracks at most one outstanding heartbeat on a nanosecond clock. due says when to send, sent
 * records the id and time, reply clears it and yields the round trip, and timedOut clears it after
 * six seconds without a reply. Two timeouts in a row with no reply between them, after the
 * 20-second warm-up, signal link failure. clientTick must run every tick so that a gap over two
 * seconds counts as a local pause rather than a network timeout. Every method expects now from the
 * same monotonic source.
 */
package cn.daldevel.line;

/// LINE 链路心跳状态机：客户端时钟暂停只重置本地截止时间计数。
/// 预热期内的超时不计入连续超时次数。
final class LinkHeartbeat {
    private static final long INTERVAL = 1_000_000_000L;
    private static final long TIMEOUT = 6_000_000_000L;

    private long lastTick;
    private long nextRequest;
    private long pendingId;
    private long pendingSince;
    private long warmupUntil;
    private long sent;
    private long replies;
    private long timeouts;
    private long localPauses;
    private int consecutiveTimeouts;

    void reset(long now) {
        lastTick = now;
        nextRequest = now + INTERVAL;
        pendingId = pendingSince = 0L;
        warmupUntil = now + 20_000_000_000L;
        sent = replies = timeouts = localPauses = 0L;
        consecutiveTimeouts = 0;
    }

    /// 客户端 tick 必须更新暂停时钟；本地暂停单独计数。
    boolean clientTick(long now) {
        // A zero lastTick means no tick was seen yet, so the first call can't count as a pause;
        // for example, ticks at 10 s and 12.5 s give a 2.5 s gap, which is a pause.
        boolean paused = lastTick != 0L && now - lastTick > 2_000_000_000L;
        lastTick = now;
        if (paused) {
            // 本地暂停：丢弃挂起请求并重新进入预热期。
            pendingSince = pendingId = 0L;
            nextRequest = now + INTERVAL; warmupUntil = now + 20_000_000_000L; consecutiveTimeouts = 0;
            localPauses++;
        }

        return paused;
    }

    boolean due(long now) { return pendingId == 0L && now >= nextRequest; }

    void sent(long id, long now) {
        // 失败在修改任何计时或遥测状态之前抛出。
        if (id <= 0L || pendingId != 0L) throw new IllegalStateException("Heartbeat already pending");
        pendingId = id; pendingSince = now; nextRequest = now + INTERVAL; sent++;
    }

    /// 返回回复的整数毫秒 RTT；未知或迟到的回复返回 -1。
    int reply(long id, long now) {
        if (pendingId == 0L || id != pendingId || now < pendingSince) return -1;
        // Integer division truncates, so a reply 1.9 ms after sending reports 1.
        long millis = (now - pendingSince) / 1_000_000L;
        pendingId = pendingSince = 0L; replies++; consecutiveTimeouts = 0;
        return (int) Math.min(Integer.MAX_VALUE, millis);
    }

    boolean timedOut(long now) {
        if (pendingId == 0L || now - pendingSince < TIMEOUT) return false;
        pendingId = pendingSince = 0L; timeouts++;
        // A timeout inside the warm-up is counted in the totals but keeps the streak at zero.
        if (now < warmupUntil) { consecutiveTimeouts = 0; return false; }
        // For example, with warm-up over, a timeout at 6 s returns false and a second one at 13 s
        // returns true; a reply between them would reset the count.
        return ++consecutiveTimeouts >= 2;
    }

    long replies() { return replies; }
    String diagnostics() { return "sent=" + sent + ", replies=" + replies + ", timeouts=" + timeouts + ", local-pauses-excluded=" + localPauses; }
}
