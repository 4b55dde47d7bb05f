/*
 * Resolves a server endpoint to a socket address through DNS-over-HTTPS instead of the system
 * resolver. It queries the first two configured providers with a staggered hedge and caches parsed
 * answers per name and record type. resolve starts an address lookup, and only for port 25565 also
 * looks up the _minecraft._tcp SRV record, following its target when one is chosen. An epoch
 * counter, advanced by reset, and a caller-supplied activity check let every stage give up with a
 * DOH_SUPERSEDED cancellation. The cache and the in-flight table are shared by all callers and
 * guarded by the engine's monitor.
 */
package cn.daldevel.line;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class IndependentDns {
    /**
     * The provider list comes from DohTransport.Provider.setting under the daldevel.line.doh key,
     * with the two listed entries as its default. query reads indexes 0 and 1 of this list.
     */
    static final List<DohTransport.Provider> PROVIDERS = DohTransport.Provider.setting("daldevel.line.doh", List.of(
        new DohTransport.Provider("dns.alidns.com", "223.5.5.5"),
        new DohTransport.Provider("doh.pub", "1.12.12.12")));
    /**
     * Shared engine that sends requests through DohTransport::request, schedules on
     * RouteProbe.TIMER and reads time from System.nanoTime. The constructor takes all three as
     * parameters.
     */
    static final Engine INSTANCE = new Engine(DohTransport::request, RouteProbe.TIMER, System::nanoTime);

    /**
     * host is the name actually resolved, which is the SRV target when one was followed, while
     * socket carries the caller's original host name attached to the resolved bytes.
     */
    record Target(String host, int port, InetSocketAddress socket) {}

    private IndependentDns() {}

    static final class Engine {
        /**
         * Normalized name plus DNS record type; at most one cache entry and one in-flight query
         * exist per key.
         */
        private record Key(String host, int type) {}
        /**
         * until is a clock reading in nanoseconds at or after which the entry counts as stale.
         */
        private record Cached(DnsMessage.Answer answer, long until) {}
        /**
         * Access-ordered LinkedHashMap: get moves an entry to the end, so the first key in
         * iteration order is the least recently used, and that is what eviction removes once there
         * are more than 256 entries.
         */
        private final Map<Key, Cached> cache = new LinkedHashMap<>(32, 0.75F, true);
        /**
         * In-flight queries by key, so concurrent callers for the same name and type share one
         * future; new queries are refused once it holds 32 entries.
         */
        private final Map<Key, CompletableFuture<DnsMessage.Answer>> pending = new HashMap<>();
        private final DohTransport.Exchange exchange;
        private final ScheduledExecutorService timer;
        private final LongSupplier clock;
        /**
         * Generation counter; each operation captures it at the start and gives up once reset has
         * advanced it.
         */
        private final AtomicLong epoch = new AtomicLong();

        Engine(final DohTransport.Exchange exchange, final ScheduledExecutorService timer, final LongSupplier clock) {
            this.exchange = exchange;
            this.timer = timer;
            this.clock = clock;
        }

        /**
         * Overload whose caller never goes inactive, so only reset can supersede it.
         */
        CompletableFuture<Target> resolve(final LineAddress.Endpoint endpoint, final Consumer<String> phase) {
            return resolve(endpoint, phase, () -> true);
        }

        /**
         * Normalizing the host first means a malformed name fails the returned future instead of
         * throwing. The address lookup starts at once even for port 25565, so an SRV miss can
         * reuse it without another round trip. phase receives labels in this order: DOH_ADDRESS,
         * then for 25565 DOH_SRV followed by either DOH_SRV_FALLBACK or DOH_REDIRECT_ADDRESS.
         */
        CompletableFuture<Target> resolve(final LineAddress.Endpoint endpoint, final Consumer<String> phase, final BooleanSupplier runtimeActive) {
            final long startEpoch = epoch.get();
            final String host;
            try {
                host = DnsMessage.name(endpoint.host());
            } catch (final RuntimeException exception) {
                return CompletableFuture.failedFuture(exception);
            }
            if (!runtimeActive.getAsBoolean()) return CompletableFuture.failedFuture(new CancellationException("DOH_SUPERSEDED"));
            phase.accept("DOH_ADDRESS");
            final CompletableFuture<byte[]> addresses = address(host, startEpoch, runtimeActive);
            // Only the default port consults SRV; an explicit port goes straight to the address
            // result.
            if (endpoint.port() != 25565) return addresses.thenApply(bytes -> target(endpoint.host(), host, endpoint.port(), bytes));
            phase.accept("DOH_SRV");
            // Any SRV failure, stale epoch or inactive caller becomes null here, so the next stage
            // treats it like a missing record. The stale and inactive cases are then turned into
            // cancellation by the first check of the next stage.
            return query("_minecraft._tcp." + host, DnsMessage.SRV, startEpoch, runtimeActive).handle((answer, exception) ->
                exception == null && startEpoch == epoch.get() && runtimeActive.getAsBoolean() ? selectSrv(answer, "_minecraft._tcp." + host) : null
            ).thenCompose(record -> {
                if (!runtimeActive.getAsBoolean() || startEpoch != epoch.get()) return CompletableFuture.failedFuture(new CancellationException("DOH_SUPERSEDED"));
                if (record == null) {
                    phase.accept("DOH_SRV_FALLBACK");
                    return addresses.thenApply(bytes -> target(endpoint.host(), host, endpoint.port(), bytes));
                }
                // A chosen SRV record with an empty target or a port below 1 fails as service
                // unavailable; there is no fallback to the plain address in this case.
                if (record.target().isEmpty() || record.port() < 1) return CompletableFuture.failedFuture(new IOException("SRV_SERVICE_UNAVAILABLE"));
                phase.accept("DOH_REDIRECT_ADDRESS");
                // The socket keeps endpoint.host() as its name while Target.host becomes the SRV
                // target. For example, play.example redirected to node.example:25570 yields host
                // node.example and port 25570.
                return address(record.target(), startEpoch, runtimeActive).thenApply(bytes -> target(endpoint.host(), record.target(), record.port(), bytes));
            });
        }

        /**
         * getByAddress attaches original as the host name without performing a lookup. A byte
         * array of illegal length is wrapped in CompletionException, so it fails the enclosing
         * future.
         */
        private static Target target(final String original, final String address, final int port, final byte[] bytes) {
            try {
                return new Target(address, port, new InetSocketAddress(InetAddress.getByAddress(original, bytes), port));
            } catch (final UnknownHostException exception) {
                throw new CompletionException(exception);
            }
        }

        // IPv4 (type 1) is preferred unless the JVM requests IPv6 (type 28); a
        // successful answer of the other family wins after a short delay.
        // InetAddress.getByAddress then performs no fresh A/AAAA lookup.
        private CompletableFuture<byte[]> address(final String host, final long startEpoch, final BooleanSupplier runtimeActive) {
            if (!runtimeActive.getAsBoolean() || startEpoch != epoch.get()) return CompletableFuture.failedFuture(new CancellationException("DOH_SUPERSEDED"));
            // With the IPv4-only stack, only A records are queried and no race takes place.
            if (Boolean.getBoolean("java.net.preferIPv4Stack")) return addressType(host, DnsMessage.A, Set.of(), 0, startEpoch, runtimeActive);
            final boolean prefer6 = Boolean.getBoolean("java.net.preferIPv6Addresses");
            final CompletableFuture<byte[]> preferred = addressType(host, prefer6 ? DnsMessage.AAAA : DnsMessage.A, Set.of(), 0, startEpoch, runtimeActive);
            // Both families are queried at once, and both lookups share the cache and the pending
            // table with other callers.
            final CompletableFuture<byte[]> fallback = addressType(host, prefer6 ? DnsMessage.A : DnsMessage.AAAA, Set.of(), 0, startEpoch, runtimeActive);
            final CompletableFuture<byte[]> racing = new CompletableFuture<>();
            // A preferred success completes at once. After a preferred failure the result waits
            // for the fallback, and if both fail the caller gets UnknownHostException for the
            // host.
            preferred.whenComplete((bytes, exception) -> {
                if (exception == null) {
                    racing.complete(bytes);
                    return;
                }
                fallback.whenComplete((fallbackBytes, fallbackException) -> {
                    if (fallbackException == null) racing.complete(fallbackBytes);
                    else racing.completeExceptionally(new UnknownHostException(host));
                });
            });
            // A fallback success only arms a 50 ms timer, so the preferred family still wins if it
            // answers within that window. Completing racing by either path cancels the timer. For
            // example, with IPv4 preferred, AAAA at 20 ms arms a timer for 70 ms: A succeeding at
            // 40 ms wins, while A failing at 40 ms hands over the AAAA bytes right away.
            fallback.whenComplete((bytes, exception) -> {
                if (exception != null) return;
                final ScheduledFuture<?> elapsed = timer.schedule(() -> racing.complete(bytes), 50, TimeUnit.MILLISECONDS);
                racing.whenComplete((ignoredBytes, ignoredException) -> elapsed.cancel(false));
            });
            return racing;
        }

        /**
         * Follows CNAMEs across queries. Each round queries name; when the answer holds no
         * matching address at the end of its CNAME chain, it recurses on that end name. Eight
         * rounds or a repeated name fail with DNS_CNAME_LOOP. visited is copied at each step
         * rather than modified in place.
         */
        private CompletableFuture<byte[]> addressType(final String host, final int type, final Set<String> visited, final int depth,
                                                      final long startEpoch, final BooleanSupplier runtimeActive) {
            // Normalized again because recursion passes CNAME targets taken straight from answers.
            final String name = DnsMessage.name(host);
            if (!runtimeActive.getAsBoolean() || startEpoch != epoch.get()) return CompletableFuture.failedFuture(new CancellationException("DOH_SUPERSEDED"));
            if (depth >= 8 || visited.contains(name)) return CompletableFuture.failedFuture(new IOException("DNS_CNAME_LOOP"));
            final Set<String> next = new HashSet<>(visited);
            next.add(name);
            return query(name, type, startEpoch, runtimeActive).thenCompose(answer -> {
                if (!runtimeActive.getAsBoolean() || startEpoch != epoch.get()) return CompletableFuture.failedFuture(new CancellationException("DOH_SUPERSEDED"));
                // 3 = NXDOMAIN
                if (answer.rcode() == 3) return CompletableFuture.failedFuture(new UnknownHostException(name));
                final String canonical = canonical(answer, name);
                for (final DnsMessage.Record record : answer.records()) {
                    // Only an address of the requested type owned by the chain's final name
                    // counts; records for other owners in the same answer are ignored.
                    if (record.type() == type && record.name().equals(canonical) && record.address() != null) {
                        return CompletableFuture.completedFuture(record.address());
                    }
                }
                // No address and no CNAME left to follow means the name has no records of this
                // type, which is reported as an unknown host.
                if (canonical.equals(name)) return CompletableFuture.failedFuture(new UnknownHostException(name));
                return addressType(canonical, type, next, depth + 1, startEpoch, runtimeActive);
            });
        }

        /**
         * Walks CNAME records inside one answer starting from owner, taking the first CNAME found
         * for each name, and returns the last name reached. For example, a to b to c with no CNAME
         * for c returns c. Up to seven hops succeed; a repeated name throws DNS_CNAME_LOOP and an
         * eighth hop throws DNS_CNAME_LIMIT, both wrapped in CompletionException.
         */
        static String canonical(final DnsMessage.Answer answer, final String owner) {
            String current = owner;
            final Set<String> seen = new HashSet<>();
            for (int depth = 0; depth < 8; depth++) {
                if (!seen.add(current)) throw new CompletionException(new IOException("DNS_CNAME_LOOP"));
                String next = null;
                for (final DnsMessage.Record record : answer.records()) {
                    if (record.type() == DnsMessage.CNAME && record.name().equals(current)) {
                        next = record.target();
                        break;
                    }
                }
                if (next == null) return current;
                current = next;
            }
            throw new CompletionException(new IOException("DNS_CNAME_LIMIT"));
        }

        /**
         * Picks one SRV record at the lowest priority value, weighted by a random cursor in [0,
         * totalWeight) that is reduced by each candidate's weight until it goes negative. For
         * example, weights 10 and 30 give the first record cursors 0 to 9, a one-in-four chance.
         * When all weights are zero the pick is uniform. NXDOMAIN or no matching record returns
         * null, which resolve treats as having no SRV record.
         */
        static DnsMessage.Record selectSrv(final DnsMessage.Answer answer, final String owner) {
            if (answer.rcode() == 3) return null;
            final String canonical = canonical(answer, owner);
            int priority = Integer.MAX_VALUE;
            for (final DnsMessage.Record record : answer.records()) {
                if (record.type() == DnsMessage.SRV && record.name().equals(canonical)) priority = Math.min(priority, record.priority());
            }
            final List<DnsMessage.Record> candidates = new ArrayList<>();
            int totalWeight = 0;
            for (final DnsMessage.Record record : answer.records()) {
                if (record.type() != DnsMessage.SRV || !record.name().equals(canonical) || record.priority() != priority) continue;
                candidates.add(record);
                totalWeight += record.weight();
            }
            if (candidates.isEmpty()) return null;
            if (totalWeight == 0) {
                return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
            }
            int cursor = ThreadLocalRandom.current().nextInt(totalWeight);
            for (final DnsMessage.Record candidate : candidates) {
                cursor -= candidate.weight();
                if (cursor < 0) return candidate;
            }
            return candidates.getLast();
        }

        /**
         * Query at the current epoch with a caller that is always active.
         */
        CompletableFuture<DnsMessage.Answer> query(final String host, final int type) {
            return query(host, type, epoch.get(), () -> true);
        }

        /**
         * Serves a fresh cached answer, joins an identical in-flight query, or starts a new one,
         * failing with DOH_QUERY_BUSY when 32 queries are already pending. A new query sends one
         * request, carrying one random 16-bit id, to provider 0 at once. Provider 1 gets it after
         * 125 ms, or as soon as provider 0 fails. The first parsed answer wins. The query fails
         * after 1250 ms or once both providers have failed.
         */
        CompletableFuture<DnsMessage.Answer> query(final String host, final int type, final long startEpoch, final BooleanSupplier runtimeActive) {
            if (!runtimeActive.getAsBoolean() || startEpoch != epoch.get()) return CompletableFuture.failedFuture(new CancellationException("DOH_SUPERSEDED"));
            // Normalize the name before it touches cache or in-flight state.
            final Key key = new Key(DnsMessage.name(host), type);
            final CompletableFuture<DnsMessage.Answer> result;
            synchronized (this) {
                // The epoch is checked again under the lock because reset advances it under the
                // same lock; after this point a reset will find and cancel the pending entry.
                if (startEpoch != epoch.get()) return CompletableFuture.failedFuture(new CancellationException("DOH_SUPERSEDED"));
                final Cached cached = cache.get(key);
                if (cached != null && clock.getAsLong() < cached.until()) {
                    RouteDiagnostics.event("dns_cache", "host", key.host(), "type", type, "hit", true);
                    return CompletableFuture.completedFuture(cached.answer());
                }
                cache.remove(key);
                final CompletableFuture<DnsMessage.Answer> join = pending.get(key);
                // Joined callers receive the same future object, so cancelling it ends the query
                // for every caller sharing it.
                if (join != null) return join;
                if (pending.size() >= 32) return CompletableFuture.failedFuture(new IOException("DOH_QUERY_BUSY"));
                result = new CompletableFuture<>();
                pending.put(key, result);
            }
            final long captured = startEpoch;
            final long started = clock.getAsLong();
            final int id = ThreadLocalRandom.current().nextInt(0x10000);
            final byte[] request = DnsMessage.query(key.host(), type, id);
            // Every provider call is recorded so that completion can cancel the ones still
            // running. Holding the list's lock orders each add against that cancel sweep.
            final List<CompletableFuture<byte[]>> calls = Collections.synchronizedList(new ArrayList<>());
            final AtomicBoolean secondStarted = new AtomicBoolean();
            final AtomicInteger failures = new AtomicInteger();
            final AtomicReference<ScheduledFuture<?>> hedge = new AtomicReference<>();
            final ScheduledFuture<?> absoluteTimeout = timer.schedule(
                () -> result.completeExceptionally(new IOException("DOH_QUERY_TIMEOUT")),
                1250L,
                TimeUnit.MILLISECONDS);
            // Runs once, however result ends (answer, timeout, both failures, or cancellation by
            // reset). It stops the timers, cancels outstanding calls and frees the pending slot.
            result.whenComplete((answer, exception) -> {
                absoluteTimeout.cancel(false);
                final ScheduledFuture<?> activeHedge = hedge.get();
                if (activeHedge != null) activeHedge.cancel(false);
                synchronized (calls) {for (final CompletableFuture<byte[]> call : calls) if (!call.isDone()) call.cancel(false);}
                synchronized (this) {
                    // The slot is removed only if it still belongs to this query, because after a
                    // reset the key may map to a newer one.
                    if (pending.get(key) == result) pending.remove(key);
                    // Store only a fully parsed answer and only while its epoch is
                    // still current.
                    if (exception == null && captured == epoch.get() && answer.ttl() > 0) {
                        // Expiry is now plus ttl seconds in nanoseconds; for example, ttl 60 adds
                        // 60,000,000,000 to the clock reading. Least recently used entries are
                        // then dropped until at most 256 remain.
                        cache.put(key, new Cached(answer, clock.getAsLong() + TimeUnit.SECONDS.toNanos(answer.ttl())));
                        while (cache.size() > 256) cache.remove(cache.keySet().iterator().next());
                    }
                }
            });
            // Local class so that provider 0's failure handler can start provider 1 by calling the
            // same method.
            class Start {
                void provider(final int index) {
                    // secondStarted lets provider 1 start at most once, whether the hedge timer or
                    // provider 0's failure gets there first.
                    if (index == 1 && !secondStarted.compareAndSet(false, true)) return;
                    if (result.isDone()) return;
                    final DohTransport.Provider provider = PROVIDERS.get(index);
                    CompletableFuture<byte[]> call;
                    try {
                        // When the caller has gone inactive or the epoch has moved, a failed call
                        // is recorded instead of a request being sent, and it counts toward the
                        // two failures.
                        call = runtimeActive.getAsBoolean() && captured == epoch.get()
                            ? exchange.request(provider, request) : CompletableFuture.failedFuture(new CancellationException("DOH_SUPERSEDED"));
                    } catch (final RuntimeException exception) {
                        call = CompletableFuture.failedFuture(exception);
                    }
                    synchronized (calls) {
                        calls.add(call);
                        // Covers result finishing between the isDone check above and this add,
                        // since the completion sweep may already have run.
                        if (result.isDone()) call.cancel(false);
                    }
                    call.whenComplete((body, exception) -> {
                        if (result.isDone()) return;
                        try {
                            if (exception != null) throw new CompletionException(exception);
                            // parse is given this request's host, type and id; any exception it
                            // throws takes the failure branch, the same as a transport error.
                            final DnsMessage.Answer answer = DnsMessage.parse(body, key.host(), type, id);
                            RouteDiagnostics.event("dns_query", "provider", provider.host(), "host", key.host(),
                                "type", type, "status", "OK", "rcode", answer.rcode(), "ttl", answer.ttl(),
                                "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(clock.getAsLong() - started));
                            result.complete(answer);
                        } catch (final Exception failure) {
                            Throwable cause = failure;
                            // Report the root cause rather than the completion wrapper.
                            while (cause instanceof CompletionException wrapped && wrapped.getCause() != null) cause = wrapped.getCause();
                            RouteDiagnostics.event("dns_query", "provider", provider.host(), "host", key.host(),
                                "type", type, "status", "ERROR", "error_type", cause.getClass().getSimpleName(),
                                "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(clock.getAsLong() - started));
                            // The second failure fails the query. A first failure from provider 0
                            // starts provider 1 early instead of waiting for the hedge, while a
                            // first failure from provider 1 simply waits for provider 0.
                            if (failures.incrementAndGet() == 2) result.completeExceptionally(new IOException("DOH_ALL_PROVIDERS_FAILED"));
                            else if (index == 0) provider(1);
                        }
                    });
                }
            }
            final Start start = new Start();
            // The hedge is armed before provider 0 starts, so the completion handler can always
            // find it and cancel it.
            hedge.set(timer.schedule(() -> start.provider(1), 125, TimeUnit.MILLISECONDS));
            start.provider(0);
            if (result.isDone()) hedge.get().cancel(false);
            return result;
        }

        /**
         * Starts a new epoch, clears the cache and cancels every in-flight query, so their callers
         * see cancellation and any resolve begun earlier stops at its next check. The futures are
         * cancelled after the lock is released; their handlers then find their keys already
         * removed from pending.
         */
        void reset() {
            final List<CompletableFuture<DnsMessage.Answer>> stale;
            synchronized (this) {
                epoch.incrementAndGet();
                cache.clear();
                stale = List.copyOf(pending.values());
                pending.clear();
            }
            stale.forEach(future -> future.cancel(false));
        }

    }
}
