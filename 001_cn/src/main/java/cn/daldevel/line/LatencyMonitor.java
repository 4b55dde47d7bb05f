/*
 * Decides from ping samples whether a connection has become slow enough to act on. update records
 * non-negative pings into a recent window (12 seconds, at most 32 samples) and a history (120
 * seconds, at most 128 samples). triggerReason returns a non-empty reason when the recent samples
 * show sustained high latency. reset starts a 20-second warm-up during which nothing triggers.
 */
package cn.daldevel.line;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

final class LatencyMonitor {
    private static final long SECOND = 1_000_000_000L;
    private static final long WINDOW = 12 * SECOND;
    private static final long HISTORY = 120 * SECOND;
    private final Deque<Point> recent = new ArrayDeque<>();
    private final Deque<Point> history = new ArrayDeque<>();
    private long since;

    void reset(final long now) {
        recent.clear();
        history.clear();
        since = now;
    }

    void update(final long now, final int ping) {
        if (ping < 0) return;
        final Point point = new Point(now, ping);
        recent.addLast(point);
        history.addLast(point);
        trim(now);
        while (recent.size() > 32) recent.removeFirst();
        while (history.size() > 128) history.removeFirst();
    }

    boolean triggered(final long now) {
        return !triggerReason(now).isEmpty();
    }

    String triggerReason(final long now) {
        trim(now);
        // Requires the warm-up to be over, at least 4 recent samples, and a newest sample no more
        // than 2 seconds old.
        if (now - since < 20 * SECOND || recent.size() < 4 || now - recent.peekLast().time > 2 * SECOND) return "";
        final Point[] samples = recent.stream().skip(Math.max(0, recent.size() - 8)).toArray(Point[]::new);
        final int last = samples.length - 1;
        // Four newest samples all at or above 500 ms, spanning at least 3 seconds, trigger
        // regardless of the baseline.
        if (last >= 3 && samples[last].value >= 500 && samples[last - 1].value >= 500
            && samples[last - 2].value >= 500 && samples[last - 3].value >= 500
            && samples[last].time - samples[last - 3].time >= 3 * SECOND) return "连续明显高延迟";
        // The relative test needs 8 samples spanning at least 6 seconds; it then triggers when at
        // least 7 of them, including the newest, are at or above the threshold.
        if (samples.length < 8 || samples[last].time - samples[0].time < 6 * SECOND) return "";
        final double threshold = threshold(now);
        int convincing = 0;
        for (final Point point : samples) if (point.value >= threshold) convincing++;
        return convincing >= 7 && samples[last].value >= threshold ? "相对线路基线持续变慢" : "";
    }

    private double baseline(final long now) {
        // The baseline is the lower-quartile value of history samples at least 12 seconds old; for
        // example, 9 sorted values give index 2. With fewer than 5 such samples it uses the median
        // of the first 10 recorded.
        final int[] old = history.stream().filter(point -> now - point.time >= WINDOW).mapToInt(Point::value).sorted().toArray();
        if (old.length >= 5) return old[(old.length - 1) / 4];
        final int[] warmup = history.stream().limit(10).mapToInt(Point::value).sorted().toArray();
        return warmup.length == 0 ? 0 : warmup[warmup.length / 2];
    }

    private double threshold(final long now) {
        final double baseline = baseline(now);
        // For example, baseline 60 gives max(200, 180, 150) = 200, and baseline 200 gives max(200,
        // 320, 500) = 500.
        return Math.max(200, Math.max(baseline + 120, baseline * 2.5));
    }

    String diagnostics(final long now) {
        trim(now);
        return String.format(Locale.ROOT,
            "samples=%d, average=%.1fms, peak=%dms, baseline=%.1fms, threshold=%.1fms, warmup=%s",
            recent.size(), recent.stream().mapToInt(Point::value).average().orElse(0),
            recent.stream().mapToInt(Point::value).max().orElse(0), baseline(now), threshold(now),
            now - since < 20 * SECOND);
    }

    private void trim(final long now) {
        while (!recent.isEmpty() && now - recent.peekFirst().time > WINDOW) recent.removeFirst();
        while (!history.isEmpty() && now - history.peekFirst().time > HISTORY) history.removeFirst();
    }

    private record Point(long time, int value) {}
}
