package cn.daldevel.line;

import java.util.Arrays;

/**
 * Keeps its own copy of a node's per-attempt latencies, where a negative value marks a failed
 * attempt, and judges quality from the successful ones only; with no successes, the mean is
 * infinite and the maximum is Long.MAX_VALUE, so every threshold fails.
 */
final class RouteSample {
    private final RouteNode node;
    private final long[] samples;

    RouteSample(RouteNode node, long[] samples) {
        this.node = node;
        this.samples = samples.clone();
    }

    RouteNode node() {
        return node;
    }

    long[] rawSamples() {
        return samples.clone();
    }

    boolean measured() {
        return node.enabled() && Arrays.stream(samples).anyMatch(sample -> sample >= 0);
    }

    boolean quickUsable() {
        return measured() && mean() <= 70.0D && maximum() <= 110L;
    }

    int successful() {
        return (int) Arrays.stream(samples).filter(sample -> sample >= 0).count();
    }

    /**
     * At least 90% must succeed: 9 of 10 gives 90 >= 90, while 8 of 10 fails.
     */
    boolean reliable() { return measured() && successful() * 10L >= samples.length * 9L; }

    boolean usable() {
        // Also needs a mean of at most 70 ms and at most 30 ms between the fastest and slowest
        // success.
        return reliable() && mean() <= 70.0D && maximum() - minimum() <= 30L;
    }

    double mean() {
        return Arrays.stream(samples).filter(sample -> sample >= 0)
                .average().orElse(Double.POSITIVE_INFINITY);
    }

    private long maximum() {
        return Arrays.stream(samples).filter(sample -> sample >= 0).max().orElse(Long.MAX_VALUE);
    }

    private long minimum() {
        return Arrays.stream(samples).filter(sample -> sample >= 0).min().orElse(0);
    }
}
