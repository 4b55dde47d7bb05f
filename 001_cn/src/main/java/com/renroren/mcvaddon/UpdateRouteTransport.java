/*
 * Downloads one HTTP response body under a byte cap and a single 40-second deadline, trying each
 * usable proxy from a ProxySelector and then a direct connection. fetch builds the route list with
 * candidates, reorders it with order, and hands each route in turn to transfer. transfer opens the
 * connection through the supplied Connector, publishes it in the shared active reference, reads
 * and optionally verifies the body, and reports each attempt to UpdateFailureReports. Retryable
 * failures move on to the next route, while cancellation or expiry stops the loop. A success
 * stores the route kind as a static preference, which is discarded if resetPreference ran during
 * that fetch.
 */
package com.renroren.mcvaddon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Tries each Java-selected proxy separately, then a direct route, under one total deadline. */
final class UpdateRouteTransport {
    static final int CONNECT_TIMEOUT_MS = 7_000;
    static final int READ_TIMEOUT_MS = 5_000;
    /**
     * Forty seconds in nanoseconds, counted from the start of fetch and shared by every route
     * attempt after that.
     */
    static final long TOTAL_DEADLINE_NANOS = 40_000_000_000L;
    /**
     * Every deadline check and elapsed-time figure reads this supplier, and it can be swapped
     * because the field is non-final.
     */
    static volatile LongSupplier clock = System::nanoTime;
    /**
     * isRetryable matches the exact CANCELLED and EXPIRED messages, so exceptions carrying either
     * one end fetch instead of moving on to another route.
     */
    static final String CANCELLED = "update cancelled";
    static final String EXPIRED = "update deadline exceeded";
    static final String LENGTH_LIMIT = "update response length exceeds limit";

    /**
     * The lock guards preferred and preferenceGeneration together, so the compare-then-write in
     * remember cannot interleave with a reset.
     */
    private static final Object PREFERENCE = new Object();
    private static volatile RouteKind preferred;
    private static volatile long preferenceGeneration;

    private UpdateRouteTransport() {
    }

    /**
     * Incrementing the generation means a fetch that captured the old value cannot store its route
     * afterwards.
     */
    static void resetPreference() {
        synchronized (PREFERENCE) {
            preferred = null;
            preferenceGeneration++;
        }
    }

    static void beginSession() {
        resetPreference();
    }

    /**
     * Usable proxies come first in selector order, with duplicates removed by sameProxy, and
     * exactly one NO_PROXY goes at the end. A null selector, or one that throws, yields only
     * [NO_PROXY]. For example, selector output [HTTP a:8080, HTTP a:8080, DIRECT] becomes [HTTP
     * a:8080, NO_PROXY].
     */
    static List<Proxy> candidates(URI uri, ProxySelector selector) {
        List<Proxy> result = new ArrayList<>(2);
        List<Proxy> selected = List.of();
        if (selector != null) {
            try {
                selected = selector.select(uri);
            } catch (RuntimeException ignored) {
            }
        }
        // A null result from select is treated like an empty list.
        if (selected != null) {
            for (Proxy proxy : selected) {
                if (usableProxy(proxy) && !contains(result, proxy)) {
                    result.add(proxy);
                }
            }
        }
        if (!contains(result, Proxy.NO_PROXY)) {
            result.add(Proxy.NO_PROXY);
        }
        return result;
    }

    private static boolean contains(List<Proxy> proxies, Proxy wanted) {
        for (Proxy proxy : proxies) {
            if (sameProxy(proxy, wanted)) {
                return true;
            }
        }
        return false;
    }

    static boolean usableProxy(Proxy proxy) {
        // DIRECT entries are rejected here so that the direct route appears only as the single
        // NO_PROXY appended by candidates.
        if (proxy == null || proxy == Proxy.NO_PROXY || proxy.type() == Proxy.Type.DIRECT) {
            return false;
        }
        if (proxy.type() != Proxy.Type.HTTP && proxy.type() != Proxy.Type.SOCKS) {
            return false;
        }
        return proxy.address() instanceof InetSocketAddress address
            && address.getHostString() != null
            && !address.getHostString().isBlank()
            && address.getPort() > 0;
    }

    private static boolean isDirect(Proxy proxy) {
        return proxy == null || proxy == Proxy.NO_PROXY || proxy.type() == Proxy.Type.DIRECT;
    }

    /**
     * Any two direct forms (null, NO_PROXY or type DIRECT) are equal. Other routes must share a
     * type, and socket addresses are compared by port and host string instead of
     * InetSocketAddress.equals.
     */
    private static boolean sameProxy(Proxy left, Proxy right) {
        if (isDirect(left) && isDirect(right)) {
            return true;
        }
        if (left == null || right == null || left.type() != right.type()) {
            return false;
        }
        SocketAddress leftAddress = left.address();
        SocketAddress rightAddress = right.address();
        if (leftAddress instanceof InetSocketAddress leftInet
            && rightAddress instanceof InetSocketAddress rightInet) {
            return leftInet.getPort() == rightInet.getPort()
                && Objects.equals(leftInet.getHostString(), rightInet.getHostString());
        }
        return Objects.equals(leftAddress, rightAddress);
    }

    /**
     * Routes are reordered only when the last success was direct and there are at least two
     * routes. In that case direct routes move to the front and the rest keep their relative order,
     * so [HTTP p, NO_PROXY] becomes [NO_PROXY, HTTP p]. A null or CONFIGURED_PROXY preference
     * keeps the proxy-first order.
     */
    static List<Proxy> order(List<Proxy> candidates) {
        RouteKind previous;
        synchronized (PREFERENCE) {
            previous = preferred;
        }
        if (previous != RouteKind.DIRECT || candidates.size() < 2) {
            return candidates;
        }
        ArrayList<Proxy> ordered = new ArrayList<>(candidates.size());
        candidates.stream().filter(UpdateRouteTransport::isDirect).forEach(ordered::add);
        candidates.stream().filter(proxy -> !isDirect(proxy)).forEach(ordered::add);
        return ordered;
    }

    static byte[] fetch(URI uri, long maxBytes, BooleanSupplier alive, Connector connector, ProxySelector selector,
        AtomicReference<HttpURLConnection> active, BodyCheck verifier) throws IOException {
        // The body is buffered in memory and returned as a byte array, so the cap must fit in an
        // int; a zero or negative cap is also rejected.
        if (maxBytes < 1L || maxBytes > Integer.MAX_VALUE) {
            throw new IOException(LENGTH_LIMIT);
        }
        // The deadline is computed once and passed to every transfer, so later routes get only the
        // time that earlier ones left.
        long deadline = clock.getAsLong() + TOTAL_DEADLINE_NANOS;
        List<Proxy> routes = order(candidates(uri, selector));
        RouteException last = null;
        for (int index = 0; index < routes.size(); index++) {
            if (cancelled(alive)) {
                throw stop(CANCELLED, last);
            }
            if (clock.getAsLong() > deadline) {
                throw stop(EXPIRED, last);
            }
            Proxy route = routes.get(index);
            boolean hasNext = index + 1 < routes.size();
            // The generation is captured before the attempt so that remember can tell whether a
            // reset happened while this route was running.
            long generation;
            synchronized (PREFERENCE) {
                generation = preferenceGeneration;
            }
            try {
                byte[] body = transfer(uri, maxBytes, deadline, alive, connector, route, active, verifier);
                remember(route, generation);
                return body;
            } catch (RouteException failure) {
                last = failure;
                // The route failure itself is rethrown when it is a cancel or expiry, when no
                // route is left, or when cancellation arrived during the attempt. For example,
                // with [HTTP p, NO_PROXY], a 503 through the proxy goes on to the direct route,
                // but EXPIRED stops at once.
                if (!failure.retryable || !hasNext || cancelled(alive)) {
                    throw failure;
                }
                // A failure that ended past the deadline surfaces as EXPIRED, with the route
                // failure suppressed, instead of starting another attempt.
                if (clock.getAsLong() > deadline) {
                    throw stop(EXPIRED, failure);
                }
            }
        }
        if (last != null) {
            throw last;
        }
        throw new IOException("update route unavailable");
    }

    /**
     * Only a direct versus proxy kind is stored, not the proxy itself.
     */
    private static void remember(Proxy route, long generation) {
        synchronized (PREFERENCE) {
            if (generation == preferenceGeneration) {
                preferred = isDirect(route) ? RouteKind.DIRECT : RouteKind.CONFIGURED_PROXY;
            }
        }
    }

    private static boolean cancelled(BooleanSupplier alive) {
        // isInterrupted reads the interrupt flag without clearing it.
        return !alive.getAsBoolean() || Thread.currentThread().isInterrupted();
    }

    /**
     * The earlier route failure is kept as a suppressed exception, so its detail survives under
     * the cancel or expiry message.
     */
    private static IOException stop(String reason, IOException previous) {
        IOException stop = new IOException(reason);
        if (previous != null) {
            stop.addSuppressed(previous);
        }
        return stop;
    }

    private static byte[] transfer(URI uri, long maxBytes, BooleanSupplier alive, Connector connector, Proxy route,
        AtomicReference<HttpURLConnection> active, BodyCheck verifier) throws IOException {
        return transfer(uri, maxBytes, clock.getAsLong() + TOTAL_DEADLINE_NANOS, alive, connector, route, active,
            verifier);
    }

    private static byte[] transfer(URI uri, long maxBytes, long deadline, BooleanSupplier alive,
        Connector connector, Proxy route, AtomicReference<HttpURLConnection> active, BodyCheck verifier)
        throws IOException {
        RouteKind kind = isDirect(route) ? RouteKind.DIRECT : RouteKind.CONFIGURED_PROXY;
        String origin = safeOrigin(uri);
        String path = safePath(uri);
        UpdateFailureReports.routeStarted(kind, origin, path);
        long started = clock.getAsLong();
        HttpURLConnection connection = null;
        // phase names the step in progress (connect, response, body, verify) for the report sent
        // when the attempt ends.
        String phase = "connect";
        int status = 0;
        try {
            if (cancelled(alive)) {
                throw new IOException(CANCELLED);
            }
            if (clock.getAsLong() > deadline) {
                throw new IOException(EXPIRED);
            }
            // Direct routes are normalized to NO_PROXY, so the connector only ever receives
            // NO_PROXY or a proxy that passed usableProxy.
            connection = connector.open(uri, isDirect(route) ? Proxy.NO_PROXY : route);
            if (cancelled(alive) || clock.getAsLong() > deadline) {
                connection.disconnect();
                throw new IOException(cancelled(alive) ? CANCELLED : EXPIRED);
            }
            // With redirects off, a 3xx response fails the status check below as a retryable
            // error.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            // The remaining time is clamped to at least 1 ms, because a read timeout of 0 means no
            // timeout for HttpURLConnection. For example, 2,300,000,000 ns left gives 2300 ms, so
            // the read timeout stays 5000 capped to 2300, and 500,000 ns left gives 0, raised to
            // 1.
            long remainingMillis = Math.max(1L, (deadline - clock.getAsLong()) / 1_000_000L);
            connection.setReadTimeout((int) Math.min(READ_TIMEOUT_MS, remainingMillis));
            connection.setRequestProperty("Cache-Control", "no-cache");
            // The connection is published only while the reference is empty; if another connection
            // is already there, or the caller has stopped, this attempt fails as CANCELLED.
            synchronized (active) {
                if (cancelled(alive) || !active.compareAndSet(null, connection)) {
                    connection.disconnect();
                    throw new IOException(CANCELLED);
                }
            }
            phase = "response";
            // getResponseCode performs the connect and sends the request, so connect errors
            // surface here.
            status = connection.getResponseCode();
            long declaredLength = connection.getContentLengthLong();
            UpdateFailureReports.http(uri, status, declaredLength);
            if (cancelled(alive)) {
                throw new IOException(CANCELLED);
            }
            if (clock.getAsLong() > deadline) {
                throw new IOException(EXPIRED);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("update HTTP status " + status);
            }
            // An unknown length arrives as -1 and passes this check; the read loop enforces the
            // cap as well.
            if (declaredLength > maxBytes) {
                throw new IOException(LENGTH_LIMIT);
            }
            phase = "body";
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    // If the active reference was cleared or replaced from elsewhere, the read
                    // stops as cancelled.
                    if (cancelled(alive) || active.get() != connection) {
                        throw new IOException(CANCELLED);
                    }
                    if (clock.getAsLong() > deadline) {
                        throw new IOException(EXPIRED);
                    }
                    // The sum is taken in long arithmetic and checked before writing, so the
                    // buffer never grows beyond maxBytes.
                    if ((long) output.size() + read > maxBytes) {
                        throw new IOException(LENGTH_LIMIT);
                    }
                    output.write(buffer, 0, read);
                }
            }
            if (cancelled(alive)) {
                throw new IOException(CANCELLED);
            }
            if (clock.getAsLong() > deadline) {
                throw new IOException(EXPIRED);
            }
            // This check applies only when the server declared a length; for example, 1000
            // declared against 900 received fails.
            if (declaredLength >= 0 && output.size() != declaredLength) {
                throw new IOException("update response truncated");
            }
            byte[] body = output.toByteArray();
            phase = "verify";
            // A null verifier skips verification.
            if (verifier != null) {
                verifier.verify(body);
            }
            if (cancelled(alive)) {
                throw new IOException(CANCELLED);
            }
            if (clock.getAsLong() > deadline) {
                throw new IOException(EXPIRED);
            }
            UpdateFailureReports.routeFinished(kind, origin, path, phase, status, elapsed(started), "");
            return body;
        } catch (IOException | RuntimeException failure) {
            // A RuntimeException, for example one thrown by the verifier, is wrapped so that
            // callers only see IOException.
            IOException typed = failure instanceof IOException io ? io : new IOException("update response verification failed", failure);
            // Status, length, truncation, verify and network errors all count as retryable; only
            // the exact cancel and expiry messages do not.
            boolean retryable = isRetryable(failure);
            UpdateFailureReports.routeFinished(kind, origin, path, phase, status, elapsed(started), failureName(typed));
            RouteException routeFailure = new RouteException(typed.getMessage() == null ? failureName(typed) : typed.getMessage(), typed, retryable);
            if (connection != null) {
                connection.disconnect();
            }
            throw routeFailure;
        } finally {
            // The active reference is cleared only if it still holds this connection, so a
            // connection published by someone else is left alone.
            HttpURLConnection current = connection;
            if (current != null) {
                synchronized (active) {
                    active.compareAndSet(current, null);
                }
                current.disconnect();
            }
        }

    }

    private static boolean isRetryable(Throwable failure) {
        // Only the top-level message is compared, so a cancel message nested as a cause does not
        // count.
        String message = failure.getMessage() == null ? "" : failure.getMessage();
        return !message.equals(CANCELLED) && !message.equals(EXPIRED);
    }

    private static long elapsed(long started) {
        // The result is clamped at zero in case the supplier goes backwards.
        return Math.max(0L, (clock.getAsLong() - started) / 1_000_000L);
    }

    static String failureName(Throwable failure) {
        // The loop follows the cause chain until it ends or points to itself. An anonymous class
        // has a blank simple name, so the full class name is used instead.
        Throwable root = failure;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String name = root.getClass().getSimpleName();
        return name.isBlank() ? root.getClass().getName() : name;
    }

    /** Scheme, host and non-default port only; empty when the URI carries user info. */
    static String safeOrigin(URI uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null || uri.getRawUserInfo() != null) {
            return "";
        }
        int port = uri.getPort();
        String host = uri.getHost();
        boolean defaultPort = port < 0
            || port == 80 && uri.getScheme().equalsIgnoreCase("http")
            || port == 443 && uri.getScheme().equalsIgnoreCase("https");
        return uri.getScheme() + "://" + host + (defaultPort ? "" : ":" + port);
    }

    static String safePath(URI uri) {
        // Only the path is reported; the query and fragment are left out.
        return uri == null || uri.getPath() == null ? "" : uri.getPath();
    }

    /**
     * transfer sets timeouts and headers on the returned connection, so the connection must still
     * be unconnected when it is returned.
     */
    @FunctionalInterface
    interface Connector {
        HttpURLConnection open(URI uri, Proxy proxy) throws IOException;
    }

    /**
     * An IOException thrown here counts as a retryable route failure; a RuntimeException is
     * wrapped first.
     */
    @FunctionalInterface
    interface BodyCheck {
        void verify(byte[] body) throws IOException;
    }

    record Attempt(RouteKind kind, String origin, String path, String phase, int status, long elapsedMillis, String failure) {}

    enum RouteKind { CONFIGURED_PROXY, DIRECT }

    /**
     * fetch reads retryable to decide between trying the next route and rethrowing.
     */
    static final class RouteException extends IOException {
        final boolean retryable;

        RouteException(String message, Throwable cause, boolean retryable) {
            super(message, cause);
            this.retryable = retryable;
        }
    }
}
