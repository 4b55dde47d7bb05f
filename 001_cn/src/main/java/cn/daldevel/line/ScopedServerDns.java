/*
 * Resolves in-scope server addresses for the Minecraft client apart from its default resolver, and
 * records each outcome with its elapsed time in RouteDiagnostics. lookup checks the endpoint
 * against the client's address check and returns IP literals directly. Names go through
 * DohTransport and IndependentDns under one 3.5 second deadline. Both paths check the requested
 * endpoint and the resolved socket before returning.
 */
package cn.daldevel.line;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.resolver.AddressCheck;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * Resolves server addresses inside the MeowLine scope through the independent DNS path.
 * Addresses outside the scope yield null and are left to the default resolver.
 */
public final class ScopedServerDns {
    private static final AddressCheck CHECK = AddressCheck.createFromService();

    private ScopedServerDns() {}

    public static Optional<ResolvedServerAddress> resolve(ServerAddress address) {
        if (!ServerDnsScope.allows(address.getHost(), address.getPort())) return null;

        long started = System.nanoTime();
        try {
            InetSocketAddress resolved = lookup(
                new LineAddress.Endpoint(address.getHost(), address.getPort()), ignored -> {});
            RouteDiagnostics.event("connection_dns", "host", address.getHost(),
                "port", address.getPort(), "status", "OK",
                "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
            return Optional.of(ResolvedServerAddress.from(resolved));
        } catch (Exception error) {
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            RouteDiagnostics.event("connection_dns", "host", address.getHost(),
                "port", address.getPort(), "status", "FAILED",
                "error_type", error.getClass().getSimpleName(),
                "elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
            return Optional.empty();
        }
    }

    static InetSocketAddress lookup(LineAddress.Endpoint endpoint,
                                    Consumer<String> stage) throws Exception {
        if (!CHECK.isAllowed(new ServerAddress(endpoint.host(), endpoint.port())))
            throw new RouteResolver.Failure("ADDRESS_BLOCKED");
        try {
            // getByAddress attaches the given host text to the parsed bytes, so literals need no
            // name lookup.
            InetAddress literal = InetAddress.ofLiteral(endpoint.host());
            InetSocketAddress socket = new InetSocketAddress(
                InetAddress.getByAddress(endpoint.host(), literal.getAddress()), endpoint.port());
            check(endpoint, socket);
            return socket;
        } catch (IllegalArgumentException ignored) {
            // stage receives progress labels; resolve passes a no-op.
            stage.accept("DOH_PREPARE");
            // active goes false on timeout or interrupt, so late callbacks from either stage
            // cannot complete result, and IndependentDns can poll it to stop; the isDone checks
            // prevent completing twice.
            AtomicBoolean active = new AtomicBoolean(true);
            CompletableFuture<IndependentDns.Target> result = new CompletableFuture<>();
            DohTransport.prepare().whenComplete((ignoredReady, error) -> {
                if (!active.get() || result.isDone()) return;
                if (error != null) {
                    result.completeExceptionally(error);
                    return;
                }
                IndependentDns.INSTANCE.resolve(endpoint, stage, active::get).whenComplete((target, failure) -> {
                    if (!active.get() || result.isDone()) return;
                    if (failure == null) result.complete(target);
                    else result.completeExceptionally(failure);
                });
            });
            IndependentDns.Target target;
            // The 3500 ms bound covers both preparing the transport and the lookup itself.
            try { target = result.get(3500, TimeUnit.MILLISECONDS); }
            catch (Exception error) { active.set(false); result.cancel(true); throw error; }
            // The target's own host and port are checked here, in addition to the requested
            // endpoint and the socket checked below.
            if (!CHECK.isAllowed(new ServerAddress(target.host(), target.port())))
                throw new RouteResolver.Failure("ADDRESS_BLOCKED");
            check(endpoint, target.socket());
            return target.socket();
        }
    }

    /**
     * Both the requested name and the resolved address must pass; if either fails, ADDRESS_BLOCKED
     * is thrown.
     */
    private static void check(LineAddress.Endpoint endpoint, InetSocketAddress socket) {
        if (CHECK.isAllowed(new ServerAddress(endpoint.host(), endpoint.port()))
            && CHECK.isAllowed(ResolvedServerAddress.from(socket))) return;
        throw new RouteResolver.Failure("ADDRESS_BLOCKED");
    }
}
