/*
 * Resolves the client's country code from the loc= line of a public HTTPS trace endpoint and uses
 * the result to filter route nodes. detect starts a lookup on a virtual thread together with an
 * 1800 ms deadline. Whichever of the two calls finish first sets region and outcome and completes
 * the shared future, which is true only for CN. Until then mainland reports false, so allowed lets
 * every node through.
 */
package cn.daldevel.line;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

final class ClientRegion {
    private static volatile CompletableFuture<Boolean> mainland;
    private static volatile String outcome = "not_started";
    private static volatile String region = "UNKNOWN";

    static synchronized CompletableFuture<Boolean> detect() {
        // Only the first call starts work; later calls get the same future, whether or not it has
        // finished.
        if (mainland == null) {
            outcome = "pending";
            mainland = new CompletableFuture<>();
            // Captured so that finish can tell a result belongs to this lookup.
            CompletableFuture<Boolean> future = mainland;
            CompletableFuture.delayedExecutor(1800, TimeUnit.MILLISECONDS)
                    .execute(() -> finish(future, "UNKNOWN", "deadline_or_unknown"));
            Thread.ofVirtual().name("DaldeVel-Line-Region").start(() -> {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) URI.create("https://www.cloudflare.com/cdn-cgi/trace")
                            .toURL().openConnection(Proxy.NO_PROXY);
                    connection.setConnectTimeout(800); connection.setReadTimeout(800);
                    connection.setRequestProperty("User-Agent", "MeowLine/1.1.11");
                    try (var stream = connection.getInputStream()) {
                        String value = new String(stream.readNBytes(4096), StandardCharsets.UTF_8);
                        // Reads at most 4096 bytes and takes the first loc= line holding exactly
                        // two uppercase letters. Example: loc=HK resolves to HK, loc=US to OTHER,
                        // and no such line to UNKNOWN.
                        String country = value.lines().filter(line -> line.startsWith("loc="))
                                .map(line -> line.substring(4)).filter(line -> line.matches("[A-Z]{2}"))
                                .findFirst().orElse("");
                        String resolved = country.isEmpty() ? "UNKNOWN" : switch (country) {
                            case "CN", "TW", "HK" -> country;
                            default -> "OTHER";
                        };
                        finish(future, resolved, resolved.equals("CN") ? "CN" :
                                country.isEmpty() ? "unknown_response" : "non_CN");
                    }
                } catch (Exception error) {
                    // Any failure leaves the region UNKNOWN rather than "not Mainland".
                    finish(future, "UNKNOWN", "failed_" + error.getClass().getSimpleName());
                } finally {
                    if (connection != null) connection.disconnect();
                }
            });
        }
        return mainland;
    }

    static synchronized void finish(CompletableFuture<Boolean> future, String resolved, String reason) {
        // The later of the two racing calls finds the future done and changes nothing.
        if (future == mainland && !future.isDone()) {
            region = resolved; outcome = reason; future.complete(resolved.equals("CN"));
        }
    }

    /**
     * getNow(false) makes a lookup that has not finished count as not CN.
     */
    static boolean mainland() { return mainland != null && Boolean.TRUE.equals(mainland.getNow(false)); }
    static String region() { return region; }
    static String detectionState() {
        // A finished future whose outcome still reads pending was completed without finish, and
        // this is reported as deadline_or_unknown.
        return mainland == null ? "not_started" : !mainland.isDone() ? "pending" :
                outcome.equals("pending") ? "deadline_or_unknown" : outcome;
    }
    static boolean allowed(RouteNode node) {
        // When the client resolved to CN, only nodes marked CN or UNKNOWN pass; otherwise every
        // node passes.
        return !mainland() || node.region().equals("CN") || node.region().equals("UNKNOWN");
    }
}
