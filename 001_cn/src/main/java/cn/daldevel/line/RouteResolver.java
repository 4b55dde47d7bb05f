/*
 * Turns an address string, parsed by LineAddress, into an Endpoint with a socket address,
 * asynchronously and under a per-call timeout, keeping one future per endpoint key for the life of
 * the resolver. IP literals are settled on the calling thread; names go to a small worker pool
 * through a Lookup, by default resolveDomain, which uses scoped DNS where allowed and otherwise
 * system DNS followed by an SRV query for port 25565. Failures travel as Failure codes, which
 * failure() also derives from other throwables. Stage and result events go to RouteDiagnostics,
 * tagged with the round and node. After close, pending futures are cancelled and every later call
 * fails.
 */
package cn.daldevel.line;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import net.minecraft.client.multiplayer.resolver.AddressCheck;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

final class RouteResolver implements AutoCloseable {
    /**
     * host and port stay as requested even when an SRV record redirects socket to another target.
     */
    record Endpoint(String host, int port, InetSocketAddress socket) {
    }

    /**
     * Pluggable resolution step; it reports progress through the recorder and may throw Failure to
     * carry its own code.
     */
    interface Lookup {
        InetSocketAddress resolve(LineAddress.Endpoint endpoint, Consumer<String> recorder) throws Exception;
    }

    /**
     * The code doubles as the exception message and is what failure() reports.
     */
    static final class Failure extends RuntimeException {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    private static final AddressCheck CHECK = AddressCheck.createFromService();
    /**
     * Up to 8 threads with no queue, so a ninth concurrent lookup is rejected by the AbortPolicy
     * and becomes RESOLVER_BUSY; with a core size of 0, idle threads exit after 30 seconds.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            0, 8, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
        Thread thread = new Thread(task, "DaldeVel-Line-Resolve");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    private final long round;
    private final Executor executor;
    private final ScheduledExecutorService timer;
    private final Lookup lookup;
    /**
     * Guarded by the synchronized methods; failed futures stay cached too, so a failing key keeps
     * failing for this resolver's lifetime.
     */
    private final Map<String, CompletableFuture<Endpoint>> cache = new HashMap<>();
    private boolean closed;

    RouteResolver(long round) {
        this(round, WORKERS, RouteProbe.TIMER, RouteResolver::resolveDomain);
    }

    RouteResolver(long round, Executor executor, ScheduledExecutorService timer, Lookup lookup) {
        this.round = round;
        this.executor = executor;
        this.timer = timer;
        this.lookup = lookup;
    }

    /**
     * Repeated calls with the same key share one future; the closed and invalid-address failures
     * are not cached.
     */
    synchronized CompletableFuture<Endpoint> resolve(String address, String node, int timeout) {
        if (closed) {
            return CompletableFuture.failedFuture(new Failure("RESOLVER_CLOSED"));
        }
        LineAddress.Endpoint endpoint;
        try {
            endpoint = LineAddress.parse(address);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(new Failure("INVALID_ADDRESS"));
        }
        CompletableFuture<Endpoint> cached = cache.get(endpoint.key());
        if (cached != null) {
            return cached;
        }

        CompletableFuture<Endpoint> result = new CompletableFuture<>();
        cache.put(endpoint.key(), result);
        long started = System.nanoTime();
        AtomicReference<String> stage = new AtomicReference<>("RESOLVER_START");
        // Stages arriving after completion are dropped, so a lookup still running cannot change
        // the stage or emit events for a finished result.
        Consumer<String> recorder = name -> {
            if (!result.isDone()) {
                stage.set(name);
                RouteDiagnostics.event("resolution_stage", "round", round,
                        "node", node, "stage", name);
            }
        };

        try {
            // A literal is resolved right here, with no worker and no timeout; getByAddress
            // attaches the host name without any DNS lookup.
            InetAddress literal = literal(endpoint.host());
            if (literal != null) {
                recorder.accept("IP_LITERAL");
                InetSocketAddress resolved = new InetSocketAddress(
                        InetAddress.getByAddress(endpoint.host(), literal.getAddress()), endpoint.port());
                checked(endpoint, resolved);
                result.complete(new Endpoint(endpoint.host(), endpoint.port(), resolved));
                RouteDiagnostics.event("resolution_result", "round", round, "node", node,
                        "status", "IP_LITERAL",
                        "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
                return result;
            }
        } catch (Exception exception) {
            // On this path the completion callback below is never registered, so the result event
            // is emitted by hand; a non-Failure exception is later reported as "DNS_ERROR:" plus
            // its class name.
            result.completeExceptionally(exception);
            RouteDiagnostics.event("resolution_result", "round", round, "node", node,
                    "status", failure(exception),
                    "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
            return result;
        }

        // A FutureTask can be cancelled with an interrupt; the first check skips all work when the
        // task starts after a timeout or close.
        FutureTask<Void> dns = new FutureTask<>(() -> {
            if (result.isDone()) {
                return null;
            }
            try {
                InetSocketAddress resolved = lookup.resolve(endpoint, recorder);
                if (!result.isDone()) {
                    result.complete(new Endpoint(endpoint.host(), endpoint.port(), resolved));
                }
            } catch (Exception exception) {
                // A Failure passes through unchanged, UnknownHostException becomes DNS_UNRESOLVED,
                // and anything else becomes "DNS_ERROR:" plus its simple class name.
                result.completeExceptionally(exception instanceof Failure failure ? failure :
                        new Failure(exception instanceof UnknownHostException ? "DNS_UNRESOLVED"
                                : "DNS_ERROR:" + exception.getClass().getSimpleName()));
            }
            return null;
        });
        // The message names the last stage, such as RESOLUTION_TIMEOUT_DNS_SRV when the SRV query
        // was still running.
        ScheduledFuture<?> timeoutFuture = timer.schedule(
                () -> result.completeExceptionally(new Failure(
                        "RESOLUTION_TIMEOUT_" + stage.get())), timeout, TimeUnit.MILLISECONDS);
        // On any failure, including timeout and cancellation by close, the worker is interrupted;
        // resolveDomain checks that flag between steps.
        result.whenComplete((ignored, error) -> {
            timeoutFuture.cancel(false);
            if (error != null) {
                dns.cancel(true);
            }
            RouteDiagnostics.event("resolution_result", "round", round, "node", node,
                    "status", error == null ? "OK" : failure(error), "stage", stage.get(),
                    "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
        });
        try {
            executor.execute(dns);
        } catch (RejectedExecutionException exception) {
            // The rejected task never ran, and the completion callback then cancels it.
            result.completeExceptionally(new Failure("RESOLVER_BUSY"));
        }
        return result;
    }

    /**
     * Unwraps nested CompletionException and ExecutionException layers, so a CompletionException
     * around Failure("DNS_UNRESOLVED") yields "DNS_UNRESOLVED"; a CancellationException, as left
     * by close, yields RESOLVER_CANCELLED.
     */
    static String failure(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException
                || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current instanceof Failure failure ? failure.code
                : current instanceof CancellationException
                ? "RESOLVER_CANCELLED" : "DNS_ERROR:" + current.getClass().getSimpleName();
    }

    /**
     * Parses only numeric IPv4 or IPv6 text, with no lookup; a host name gives null.
     */
    private static InetAddress literal(String host) {
        try {
            return InetAddress.ofLiteral(host);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Both the requested name and port and the resolved address must pass the check.
     */
    private static void checked(LineAddress.Endpoint endpoint, InetSocketAddress resolved) {
        if (!CHECK.isAllowed(new ServerAddress(endpoint.host(), endpoint.port()))
                || !CHECK.isAllowed(ResolvedServerAddress.from(resolved))) {
            throw new Failure("ADDRESS_BLOCKED");
        }
    }

    /**
     * The scoped lookup takes precedence; otherwise the name is checked before any query, then
     * resolved and checked again, with SRV consulted only for port 25565 and the plain address
     * kept when no usable SRV record exists.
     */
    private static InetSocketAddress resolveDomain(LineAddress.Endpoint endpoint,
                                                    Consumer<String> recorder) throws Exception {
        if (ServerDnsScope.allows(endpoint.host(), endpoint.port())) {
            return ScopedServerDns.lookup(endpoint, recorder);
        }
        if (!CHECK.isAllowed(new ServerAddress(endpoint.host(), endpoint.port()))) {
            throw new Failure("ADDRESS_BLOCKED");
        }
        recorder.accept("DNS_ADDRESS");
        InetSocketAddress address = new InetSocketAddress(
                InetAddress.getByName(endpoint.host()), endpoint.port());
        checked(endpoint, address);
        if (Thread.currentThread().isInterrupted()) {
            throw new Failure("RESOLVER_CANCELLED");
        }
        if (endpoint.port() != 25565) {
            return address;
        }
        recorder.accept("DNS_SRV");
        LineAddress.Endpoint redirect = lookupSrv(endpoint.host());
        if (redirect == null) {
            recorder.accept("DNS_SRV_FALLBACK");
            return address;
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new Failure("RESOLVER_CANCELLED");
        }
        recorder.accept("DNS_REDIRECT_ADDRESS");
        InetSocketAddress redirected = new InetSocketAddress(
                InetAddress.getByName(redirect.host()), redirect.port());
        checked(redirect, redirected);
        return redirected;
    }

    /**
     * Queries through the JNDI DNS provider with a 250 ms initial timeout and one retry, and reads
     * only the first SRV value, in the form "priority weight port target", ignoring priority and
     * weight. A target of "." is the standard marker that the service is not available and fails
     * the resolution; a malformed record, a bad port or any naming error returns null, so the
     * caller falls back to the plain address.
     */
    private static LineAddress.Endpoint lookupSrv(String domain) throws NamingException {
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        environment.put(Context.PROVIDER_URL, "dns:");
        environment.put("com.sun.jndi.dns.timeout.initial", "250");
        environment.put("com.sun.jndi.dns.timeout.retries", "1");
        DirContext context = null;
        try {
            context = new InitialDirContext(environment);
            Attribute attribute = context.getAttributes("_minecraft._tcp." + domain,
                    new String[]{"SRV"}).get("srv");
            if (attribute == null || attribute.size() == 0) return null;
            String[] parts = attribute.get().toString().trim().split("\\s+", 4);
            if (parts.length != 4) return null;
            if (parts[3].equals(".")) throw new Failure("SRV_SERVICE_UNAVAILABLE");
            try {
                return new LineAddress.Endpoint(parts[3], Integer.parseInt(parts[2]));
            } catch (IllegalArgumentException exception) {
                return null;
            }
        } catch (NamingException exception) {
            return null;
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ignored) {
                }
            }
        }
    }
    @Override
    public synchronized void close() {
        closed = true;
        for (CompletableFuture<Endpoint> future : List.copyOf(cache.values())) {
            if (!future.isDone()) {
                future.cancel(false);
            }
        }
        cache.clear();
    }
}
