/*
 * Keeps a prefetch state per key in which up to two near and two tail workers pull uncached
 * timeline windows through a caller-supplied fetch. update refreshes the plan and starts any idle
 * worker. Each worker loops, picking the first uncached window of its kind that no other worker
 * holds, with a peer deadline set by how far ahead of the playhead the window lies. Workers exit
 * when their state is replaced or released, the plan goes stale, or nothing is left. A failure
 * goes to the callback and blocks new starts for 500 ms.
 */
package com.renroren.mcvaddon;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Two near and two tail prefetch workers per stream, with peer deadlines relative to the playhead. */
public final class TemporalMediaBuffer {

    public static final double STARTUP_SECONDS = 10.0, NEAR_SECONDS = 10.0, TARGET_SECONDS = 30.0;
    /**
     * Keyed by stream key; hasPlan counts any key that starts with the given key plus a pipe as
     * belonging to it.
     */
    private static final ConcurrentHashMap<String, State> STATES = new ConcurrentHashMap<>();
    // Workers only do fetch work while holding one of the caps below.
    private static final ExecutorService IO = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("mcv-temporal-buffer-", 0).factory());
    /**
     * Fair semaphores cap the near and tail pools across all streams at two fetches each. A worker
     * that cannot get a permit within 50 ms simply exits.
     */
    private static final Semaphore NEAR = new Semaphore(2, true), TAIL = new Semaphore(2, true);
    /**
     * Set only for the length of a managed fetch and null otherwise, so isManaged can tell a
     * worker thread from any other caller.
     */
    private static final ThreadLocal<Boolean> URGENT = new ThreadLocal<>();
    private static final ThreadLocal<Long> PEER_DEADLINE = new ThreadLocal<>();

    @FunctionalInterface public interface Fetch { void get(long offset, int length) throws Exception; }
    @FunctionalInterface public interface Cached { boolean has(long offset, int length); }
    @FunctionalInterface public interface Failure { void failed(Exception error); }
    private record Plan(List<PacketTimeline.Window> windows, Fetch fetch, Cached cached, Failure failure, long at, double playhead) {}
    private static final class State {
        volatile Plan plan; String epoch;
        /**
         * One flag per worker slot keeps at most one worker running in each slot. stopped is
         * handed to MediaReadScope and set when the state is dropped or replaced.
         */
        final AtomicBoolean nearOne = new AtomicBoolean(), nearTwo = new AtomicBoolean(), tailOne = new AtomicBoolean(), tailTwo = new AtomicBoolean(), stopped = new AtomicBoolean();
        /**
         * Offsets being fetched right now, so two workers of the same kind never pick the same
         * window.
         */
        final Set<Long> nearFetching = ConcurrentHashMap.newKeySet(), tailFetching = ConcurrentHashMap.newKeySet();
        volatile long retryAt;
    }

    private TemporalMediaBuffer() {}
    public static boolean isUrgent() { return Boolean.TRUE.equals(URGENT.get()); }
    public static boolean isManaged() { return URGENT.get() != null; }
    /** Remaining peer deadline on the current worker; 1200 ms outside a managed fetch. */
    public static long peerBudgetMillis() {
        Long deadline = PEER_DEADLINE.get();
        return deadline == null ? 1200L : Math.max(0L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
    }
    /** Leaves two seconds of margin before the window is due, capped at six seconds. */
    public static long peerBudgetMillis(double targetSeconds) {
        // A window due 5 s ahead gets 3000 ms, one due 10 s ahead is capped at 6000 ms, and one
        // due 2 s or less ahead gets 0, which marks the fetch urgent.
        if (!Double.isFinite(targetSeconds) || targetSeconds <= 2.0) return 0L;
        return Math.min(6_000L, Math.max(0L, (long) ((targetSeconds - 2.0) * 1_000.0)));
    }
    public static void release(String key) { State state = STATES.remove(key); if (state != null) state.stopped.set(true); }
    public static boolean hasPlan(String key) {
        String prefix = key + "|"; long now = System.currentTimeMillis();
        for (var entry : STATES.entrySet()) {
            Plan plan = entry.getValue().plan;
            if (entry.getKey().startsWith(prefix) && plan != null && now - plan.at < 5_000) return true;
        }
        return false;
    }

    public static void update(String key, double playhead, List<PacketTimeline.Window> windows, Fetch fetch, Cached cached, Failure failure) {
        update(key, key, playhead, windows, fetch, cached, failure);
    }
    public static void update(String key, String epoch, double playhead, List<PacketTimeline.Window> windows, Fetch fetch, Cached cached, Failure failure) {
        long now = System.currentTimeMillis();
        // Drop states whose plan has not been refreshed for two minutes.
        STATES.entrySet().removeIf(entry -> {
            State old = entry.getValue();
            Plan oldPlan = old.plan;
            // Only states whose plan is older than two minutes are evicted, and their stopped flag
            // is set before removal.
            if (oldPlan == null || now - oldPlan.at <= 120_000) return false;
            old.stopped.set(true);
            return true;
        });
        State state = STATES.compute(key, (ignored, old) -> {
            // The same epoch keeps the existing state and its running workers. A new epoch stops
            // the old state and starts one with empty fetching sets.
            if (old != null && Objects.equals(old.epoch, epoch)) return old;
            if (old != null) old.stopped.set(true);
            State created = new State(); created.epoch = epoch; return created;
        });
        state.plan = new Plan(List.copyOf(windows), fetch, cached, failure, now, playhead);
        // During the 500 ms back-off after a failure the plan is still refreshed, but no worker is
        // started.
        if (now < state.retryAt) return;
        start(key, state, true, state.nearOne);
        start(key, state, true, state.nearTwo);
        start(key, state, false, state.tailOne);
        start(key, state, false, state.tailTwo);
    }

    private static void start(String key, State state, boolean near, AtomicBoolean activeFlag) {
        // The compareAndSet makes a second start for a busy slot a no-op; the worker's finally
        // frees the slot again.
        if (!activeFlag.compareAndSet(false, true)) return;
        IO.submit(() -> {
            Semaphore gate = near ? NEAR : TAIL; boolean acquired = false;
            MediaReadScope.enter(state.stopped);
            MediaReadScope.endOpening();
            try {
                if (!gate.tryAcquire(50, TimeUnit.MILLISECONDS)) return;
                acquired = true;
                while (STATES.get(key) == state && !Thread.currentThread().isInterrupted()) {
                    Plan plan = state.plan;
                    // Stop once the plan has gone five seconds without a refresh.
                    if (System.currentTimeMillis() - plan.at > 5_000) return;
                    PacketTimeline.Window selected = null;
                    for (PacketTimeline.Window window : plan.windows) {
                        if (window.near() != near || plan.cached.has(window.offset(), window.length())) continue;
                        if ((near ? state.nearFetching : state.tailFetching).add(window.offset())) { selected = window; break; }
                    }
                    if (selected == null) return;
                    PacketTimeline.Window window = selected;
                    try {
                        long peerBudget = peerBudgetMillis(window.seconds() - plan.playhead);
                        // A zero budget means the window is due within two seconds, so the fetch
                        // runs as urgent with a deadline that has already passed.
                        URGENT.set(peerBudget == 0);
                        PEER_DEADLINE.set(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(peerBudget));
                        plan.fetch.get(window.offset(), window.length());
                    } finally { URGENT.remove(); PEER_DEADLINE.remove(); (near ? state.nearFetching : state.tailFetching).remove(window.offset()); }
                    // The fetch must leave the whole window in the cache.
                    if (!plan.cached.has(window.offset(), window.length())) throw new IOException("incomplete temporal cache window");
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (Exception error) {
                // Reports through the current plan's failure callback, which may be newer than the
                // plan whose fetch failed.
                state.retryAt = System.currentTimeMillis() + 500; state.plan.failure.failed(error);
            } finally { MediaReadScope.leave(); if (acquired) gate.release(); activeFlag.set(false); }
        });
    }
}
