/*
 * Builds, queues and uploads JSON failure reports for managed mod updates. begin opens a report
 * for the current thread. While an update runs, stage, descriptor, received, http and the route
 * methods add to it. body then adds a stack trace and log tails and turns the report into at most
 * MAX_BYTES of UTF-8 JSON. Free-text values pass through clean, which redacts the connection
 * token, local paths, URLs and credential-like values. send saves the report to an outbox before
 * posting it, and retrySaved later turns failed installer results into reports and resends the
 * oldest queued one.
 */
package com.renroren.mcvaddon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

final class UpdateFailureReports {
    /**
     * Upper bound of 98,304 bytes (96 KiB) on a report. body shrinks larger reports, and send,
     * save and retrySaved refuse any report that is still over the limit.
     */
    static final int MAX_BYTES = 96 * 1024;
    /**
     * Each thread carries its own report, so most recording methods do nothing on a thread that
     * has not called begin, or after clear.
     */
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    /**
     * mods is the same array object stored under "mods" in json, so descriptor appends appear in
     * the report directly. attempts is trimmed to eight on each routeStarted. open points at the
     * attempt started but not yet finished, and handled backs claimFailure.
     */
    private static final class State {
        final JsonObject json = new JsonObject();
        final JsonArray mods = new JsonArray();
        final java.util.List<UpdateRouteTransport.Attempt> attempts = new CopyOnWriteArrayList<>();
        UpdateRouteTransport.Attempt open;
        Path updates;
        String secret = "";
        boolean handled;
    }

    private UpdateFailureReports() {}

    static void begin(ClientModUpdates.Connection connection, Path updates) {
        // Drops any previous report on this thread, so each begin starts from an empty report.
        CURRENT.remove();
        State state = new State();
        state.updates = updates;
        // The token is read first so that later clean and routeText calls against this state can
        // redact it.
        state.secret = token(connection);
        state.json.addProperty("schema", 1);
        state.json.addProperty("category", "managed-mod-update");
        state.json.addProperty("clientTime", Instant.now().toString());
        state.json.addProperty("timezone", ZoneId.systemDefault().getId());
        // Starts at "catalog" and is overwritten by stage().
        state.json.addProperty("stage", "catalog");
        state.json.addProperty("mcvVersion", clean(connection.current(), 256));
        state.json.addProperty("minecraft", clean(connection.clientMinecraft(), 128));
        state.json.addProperty("serverMinecraft", clean(connection.serverMinecraft(), 128));
        state.json.addProperty("loader", clean(connection.loader(), 32));
        state.json.addProperty("os", clean(System.getProperty("os.name", "") + " " + System.getProperty("os.version", "") + " " + System.getProperty("os.arch", ""), 256));
        state.json.addProperty("java", clean(System.getProperty("java.version", "") + " " + System.getProperty("java.vendor", ""), 256));
        JsonObject system = new JsonObject();
        // The same properties also appear combined in "os" and "java"; here each is stored as its
        // own field.
        for (String[] property : new String[][]{
                {"osName", "os.name"}, {"osVersion", "os.version"}, {"osArch", "os.arch"},
                {"javaVersion", "java.version"}, {"javaVendor", "java.vendor"}}) {
            system.addProperty(property[0], clean(System.getProperty(property[1], ""), 256));
        }
        system.addProperty("maxHeapBytes", Runtime.getRuntime().maxMemory());
        state.json.add("system", system);
        // Added by reference, so later descriptor calls change the report without re-adding the
        // array.
        state.json.add("mods", state.mods);
        CURRENT.set(state);
    }

    static void clear() {
        CURRENT.remove();
    }

    /**
     * Returns a deep copy, so callers can read the route history without changing the report. The
     * result is empty when there is no report or no route has been recorded yet.
     */
    static JsonArray routes() {
        State state = CURRENT.get();
        return state == null || !state.json.has("routes")
                ? new JsonArray()
                : state.json.getAsJsonArray("routes").deepCopy();
    }

    static void stage(String stage) {
        State state = CURRENT.get();
        if (state != null) state.json.addProperty("stage", clean(stage, 256));
    }

    static void descriptor(JsonObject descriptor) {
        State state = CURRENT.get();
        // At most 32 mods are recorded and further descriptors are ignored. Only id, version,
        // sha256 and size are copied, each read as a string and capped at 256 characters.
        if (state == null || state.mods.size() >= 32) return;
        JsonObject mod = new JsonObject();
        for (String field : java.util.List.of("id", "version", "sha256", "size")) {
            if (descriptor.has(field)) mod.addProperty(field, clean(descriptor.get(field).getAsString(), 256));
        }
        state.mods.add(mod);
    }

    static void received(long bytes, String sha256) {
        State state = CURRENT.get();
        if (state == null) return;
        state.json.addProperty("receivedBytes", bytes);
        // A null or blank hash leaves any earlier receivedSha256 unchanged, while receivedBytes is
        // always overwritten.
        if (sha256 != null && !sha256.isBlank()) {
            state.json.addProperty("receivedSha256", clean(sha256, 128));
        }
    }

    static void receivedBytes(long bytes) {
        State state = CURRENT.get();
        if (state != null) state.json.addProperty("receivedBytes", bytes);
    }

    static void http(URI uri, int status, long declared) {
        State state = CURRENT.get();
        if (state == null) return;
        // getPath excludes the query string, so only the path and the origin from safeOrigin reach
        // the report.
        state.json.addProperty("httpPath", clean(uri.getPath(), 256));
        state.json.addProperty("httpOrigin", UpdateRouteTransport.safeOrigin(uri));
        state.json.addProperty("httpStatus", status);
        state.json.addProperty("declaredBytes", declared);
    }

    static void routeStarted(UpdateRouteTransport.RouteKind kind, String origin, String path) {
        State state = CURRENT.get();
        if (state == null) return;
        // Placeholder with phase "started", status 0 and elapsed 0, to be replaced by
        // routeFinished.
        UpdateRouteTransport.Attempt attempt = new UpdateRouteTransport.Attempt(
                kind, routeText(origin), routeText(path), "started", 0, 0L, "");
        state.open = attempt;
        state.attempts.add(attempt);
        // Keeps the newest eight attempts; for example, the ninth start removes the first attempt.
        if (state.attempts.size() > 8) state.attempts.removeFirst();
        publishRoutes(state);
    }

    static void routeFinished(UpdateRouteTransport.RouteKind kind, String origin, String path,
                              String phase, int status, long elapsed, String failure) {
        State state = CURRENT.get();
        if (state == null) return;
        // Negative elapsed values are stored as 0. phase and failure go through clean with 64- and
        // 128-character caps.
        UpdateRouteTransport.Attempt completed = new UpdateRouteTransport.Attempt(
                kind, routeText(origin), routeText(path), clean(phase, 64), status,
                Math.max(0L, elapsed), clean(failure, 128));
        // Replace the still-open attempt in place when it is still tracked.
        int index = state.open == null ? -1 : state.attempts.lastIndexOf(state.open);
        // lastIndexOf compares with equals. If no attempt was open, or the open one was already
        // dropped by the eight-entry trim, the finished attempt is appended instead.
        if (index >= 0) {
            state.attempts.set(index, completed);
        } else {
            state.attempts.add(completed);
        }
        // Clearing open means that a second finish without a new start is appended rather than
        // overwriting the previous result.
        state.open = null;
        publishRoutes(state);
    }

    /**
     * Rebuilds the whole routes array from attempts on every change and replaces the previous
     * array under the same key.
     */
    private static void publishRoutes(State state) {
        JsonArray routes = new JsonArray();
        for (UpdateRouteTransport.Attempt attempt : state.attempts) {
            JsonObject route = new JsonObject();
            route.addProperty("route", attempt.kind().name());
            route.addProperty("origin", attempt.origin());
            route.addProperty("path", attempt.path());
            route.addProperty("phase", attempt.phase());
            route.addProperty("status", attempt.status());
            route.addProperty("elapsedMillis", attempt.elapsedMillis());
            route.addProperty("failure", attempt.failure());
            routes.add(route);
        }
        state.json.add("routes", routes);
    }

    /**
     * Unlike clean, this only redacts the token and cuts the text to 256 characters. Origins and
     * paths therefore keep their URL form instead of becoming <remote-url>.
     */
    private static String routeText(String value) {
        if (value == null) return "";
        State state = CURRENT.get();
        String text = state == null || state.secret.isBlank()
                ? value : value.replace(state.secret, "<redacted>");
        return text.length() > 256 ? text.substring(0, 256) : text;
    }

    /**
     * Lets only the first caller per report handle a failure: it returns true once, then false
     * until begin starts a new report. Without a report it returns true every time.
     */
    static boolean claimFailure() {
        State state = CURRENT.get();
        if (state == null) return true;
        if (state.handled) return false;
        state.handled = true;
        return true;
    }

    /**
     * Replacement order is the token first, then the user.home and user.dir paths (to <local>),
     * then URLs, authorization values, token-like key/value pairs and user-profile paths.
     * Truncation comes last, so the cap applies to the redacted text.
     */
    static String clean(String value, int maxLength) {
        if (value == null) return "";
        String cleaned = value;
        State state = CURRENT.get();
        if (state != null && !state.secret.isBlank()) {
            cleaned = cleaned.replace(state.secret, "<redacted>");
        }
        for (String property : java.util.List.of("user.home", "user.dir")) {
            String path = System.getProperty(property, "");
            if (!path.isBlank()) cleaned = cleaned.replace(path, "<local>");
        }
        cleaned = cleaned.replaceAll("(?i)(?:https?|wss?)://[^\\s\\\"<>]+", "<remote-url>");
        cleaned = cleaned.replaceAll("(?i)(authorization\\s*[:=]\\s*)(?:bearer\\s+)?[^\\s,;]+",
                "$1<redacted>");
        // For example, "nonce=ab12&x=1" becomes "nonce=<redacted>&x=1", because the value stops at
        // &, comma, semicolon, quote, brace or whitespace.
        cleaned = cleaned.replaceAll("(?i)(token|nonce|authorization|password|access_token)([\\s\\\"':=]+)[^\\s\\\",;}&]+",
                "$1$2<redacted>");
        // "C:\Users\name\mods" becomes "<home>\mods". The next line does the same for
        // "/home/name/..." paths.
        cleaned = cleaned.replaceAll("(?i)[a-z]:\\\\Users\\\\[^\\\\\\s]+", "<home>");
        cleaned = cleaned.replaceAll("/home/[^/\\s]+", "<home>");
        return cleaned.length() > maxLength ? cleaned.substring(0, maxLength) : cleaned;
    }

    // Reads the static "token" field of the entry class, falling back to the managed URI's query.
    private static String token(ClientModUpdates.Connection connection) {
        try {
            java.lang.reflect.Field field = connection.entry().getDeclaredField("token");
            field.setAccessible(true);
            // field.get(null) only works for a static field. A missing field, an instance field or
            // an access failure throws and falls through to the query lookup.
            if (field.get(null) instanceof String value && !value.isBlank()) return value;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // Only the first "token" query parameter is used, and its value is percent-decoded. An
        // empty result turns off token redaction and makes post refuse to send.
        String query = connection.managed() == null ? null : connection.managed().getRawQuery();
        if (query != null) {
            for (String entry : query.split("&")) {
                String[] pair = entry.split("=", 2);
                if (pair.length == 2 && pair[0].equals("token")) {
                    return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    /**
     * Fills the current report, starting one with begin if this thread has none, and serializes
     * it. A non-null updates argument takes priority over the directory given to begin.
     */
    static byte[] body(ClientModUpdates.Connection connection, Path updates, Throwable error) {
        State state = CURRENT.get();
        if (state == null) {
            begin(connection, updates);
            state = CURRENT.get();
        }
        var stacktrace = new java.io.StringWriter();
        error.printStackTrace(new java.io.PrintWriter(stacktrace));
        // Stack trace capped at 24 KiB after redaction; it is rebuilt at 4 KiB below if the report
        // is too large.
        state.json.addProperty("exception", clean(stacktrace.toString(), 24 * 1024));
        Path source = updates == null ? state.updates : updates;
        if (source != null) {
            Path installerLog = source.resolve("installer.log");
            // Symbolic links are skipped, so only a regular file inside the updates directory is
            // read.
            if (Files.isRegularFile(installerLog) && !Files.isSymbolicLink(installerLog)) {
                try (java.io.RandomAccessFile reader = new java.io.RandomAccessFile(installerLog.toFile(), "r")) {
                    long size = reader.length();
                    // Reads at most the last 8 KiB; for example, a 20,000-byte log is read from
                    // offset 11,808. A cut through a multi-byte character decodes as a replacement
                    // character.
                    int bytes = (int) Math.min(8192, size);
                    byte[] tail = new byte[bytes];
                    reader.seek(size - bytes);
                    reader.readFully(tail);
                    state.json.addProperty("installerTail", clean(new String(tail, StandardCharsets.UTF_8), 8192));
                } catch (IOException ignored) {}
            }
            // getParent returns null near the filesystem root. The resulting NullPointerException
            // is caught below, so the game-log section is simply skipped.
            try {
                // The game directory is three levels above the updates directory.
                Path latest = source.getParent().getParent().getParent().resolve("logs/latest.log");
                if (Files.isRegularFile(latest) && !Files.isSymbolicLink(latest)) {
                    try (java.io.RandomAccessFile reader = new java.io.RandomAccessFile(latest.toFile(), "r")) {
                        int bytes = (int) Math.min(32 * 1024, reader.length());
                        byte[] tail = new byte[bytes];
                        reader.seek(reader.length() - bytes);
                        reader.readFully(tail);
                        // Chat lines are dropped before matching, so chat text that mentions the
                        // markers is not reported.
                        var matched = new String(tail, StandardCharsets.UTF_8).lines()
                                .filter(line -> !line.contains("[CHAT]") && !line.contains("[chat]"))
                                .filter(line -> line.contains("[MCV-Addon]")
                                        || line.contains("MCV automatic update")
                                        || line.contains("[MCV Auto Update]"))
                                .toList();
                        JsonArray lines = new JsonArray();
                        // Keeps the last 12 matches; for example, 30 matches give indexes 18 to
                        // 29.
                        int first = Math.max(0, matched.size() - 12);
                        for (int i = first; i < matched.size(); i++) {
                            lines.add(clean(matched.get(i), 512));
                        }
                        state.json.add("recentMcvLines", lines);
                    }
                }
            } catch (IOException | RuntimeException ignored) {}
        }
        byte[] bytes = state.json.toString().getBytes(StandardCharsets.UTF_8);
        // An oversized report loses both log sections and keeps a 4 KiB stack trace. The result
        // can still exceed MAX_BYTES, which callers check.
        if (bytes.length > MAX_BYTES) {
            state.json.remove("installerTail");
            state.json.remove("recentMcvLines");
            state.json.addProperty("exception", clean(stacktrace.toString(), 4 * 1024));
            bytes = state.json.toString().getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }

    static void send(ClientModUpdates.Connection connection, Path updates, Throwable error,
                     java.util.function.BooleanSupplier active) {
        // Never throws, because every exception and linkage error is swallowed. A failed save
        // still allows the post. The queued copy is deleted only after post succeeds, so a failed
        // or skipped post leaves it for retrySaved.
        try {
            byte[] payload = body(connection, updates, error);
            if (payload.length > MAX_BYTES) return;
            Path queued = null;
            try {
                queued = save(updates, payload);
            } catch (IOException ignored) {
            }
            if (post(connection, payload, active) && queued != null) {
                Files.deleteIfExists(queued);
            }
        } catch (Exception | LinkageError ignored) {}
    }

    private static boolean post(ClientModUpdates.Connection connection, byte[] payload,
                                java.util.function.BooleanSupplier active) {
        // Returns false without sending when active is false, no token is available, or the token
        // is longer than 1024 characters.
        if (!active.getAsBoolean()) return false;
        try {
            String token = token(connection);
            if (token.isBlank() || token.length() > 1024) return false;
            // Resolving an absolute path replaces any path in the base URI. The token travels as a
            // URL-encoded query parameter.
            URI report = URI.create(connection.base().resolve("/addon/client-log").toString()
                    + "?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
            ClientModUpdates.validateOrigin(connection.base(), report, java.util.Set.of("/addon/client-log"));
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) report.toURL().openConnection();
            // Redirects are not followed, so the payload is sent only to the URL checked by
            // validateOrigin.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(2500);
            http.setReadTimeout(2500);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setFixedLengthStreamingMode(payload.length);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try {
                // active is checked again right before the body is written, so a deactivation
                // during setup stops the upload.
                if (!active.getAsBoolean()) return false;
                try (var output = http.getOutputStream()) {
                    output.write(payload);
                }
                // Only status 200 counts as delivered; any other code keeps the queued file.
                return http.getResponseCode() == 200;
            } finally {
                http.disconnect();
            }
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Lists completed reports only, because temp files named .report-*.part don't match the
     * pattern. While the millisecond stamps have the same number of digits, sorting by path puts
     * the oldest first.
     */
    private static java.util.List<Path> saved(Path outbox) throws IOException {
        if (!Files.isDirectory(outbox) || Files.isSymbolicLink(outbox)) return java.util.List.of();
        try (var paths = Files.list(outbox)) {
            return paths.filter(path -> path.getFileName().toString()
                            .matches("report-[0-9]+-[a-f0-9-]+\\.json"))
                    .filter(path -> !Files.isSymbolicLink(path) && Files.isRegularFile(path))
                    .sorted().toList();
        }
    }

    private static Path save(Path updates, byte[] payload) throws IOException {
        // Returns null without writing when updates is null, the payload is too large or the
        // outbox is a symbolic link.
        if (updates == null || payload.length > MAX_BYTES) return null;
        Path outbox = updates.resolve("client-log-outbox");
        if (Files.isSymbolicLink(outbox)) return null;
        Files.createDirectories(outbox);
        try {
            // Sets owner-only permissions where the filesystem supports POSIX attributes;
            // elsewhere this step is skipped.
            Files.setPosixFilePermissions(outbox,
                    java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"));
        } catch (UnsupportedOperationException ignored) {
        }
        Path target = outbox.resolve("report-" + System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json");
        // The report is written to a temp file in the same directory and then moved, so saved()
        // never lists a half-written report.
        Path temporary = Files.createTempFile(outbox, ".report-", ".part");
        try {
            Files.write(temporary, payload);
            try {
                Files.setPosixFilePermissions(temporary,
                        java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
            }
            try {
                Files.move(temporary, target, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain move when the filesystem can't move atomically.
                Files.move(temporary, target);
            }
        } finally {
            // After a successful move the temp path no longer exists, so this only removes
            // leftovers from a failed write or move.
            Files.deleteIfExists(temporary);
        }
        // Keep only the 20 newest queued reports.
        var existing = saved(outbox);
        // existing is oldest first; for example, with 23 files the first three are deleted.
        for (int index = 0; index < existing.size() - 20; index++) {
            Files.deleteIfExists(existing.get(index));
        }
        return target;
    }

    static void retrySaved(ClientModUpdates.Connection connection, Path updates,
                           java.util.function.BooleanSupplier active) {
        // Does at most two things per call: it queues a report for the first unreported failed
        // installer result, then posts the single oldest queued report. Any exception ends the
        // call silently.
        if (updates == null || !active.getAsBoolean()) return;
        try {
            try (var paths = Files.list(updates)) {
                for (Path result : paths
                        .filter(path -> path.getFileName().toString()
                                .matches("managed-[0-9]+\\.properties\\.result"))
                        .filter(path -> !Files.isSymbolicLink(path))
                        .sorted()
                        .limit(64)
                        .toList()) {
                    Path marker = result.resolveSibling(result.getFileName() + ".reported");
                    // A .reported marker means the result was already queued. Results larger than
                    // 16 KiB are skipped.
                    if (Files.exists(marker) || Files.size(result) > 16 * 1024) continue;
                    var properties = new java.util.Properties();
                    try (var input = Files.newInputStream(result)) {
                        properties.load(input);
                    }
                    if (!"failed".equals(properties.getProperty("status"))) continue;
                    // begin replaces whatever report this thread had, so no fields from an earlier
                    // update leak into this one.
                    begin(connection, updates);
                    stage("installer-after-exit");
                    byte[] payload = body(connection, updates, new IOException(
                            "previous exit installer failed: " + clean(properties.getProperty("error", "unknown"), 256)));
                    Path queued = save(updates, payload);
                    // The marker is written only when the report was queued. CREATE_NEW fails if
                    // the marker already exists, and that exception ends the whole call.
                    if (queued != null) Files.writeString(marker, "queued\n", StandardOpenOption.CREATE_NEW);
                    // Only one failed result is converted per call.
                    break;
                }
            }
            var reports = saved(updates.resolve("client-log-outbox"));
            if (reports.isEmpty()) return;
            // The oldest queued report is sent first.
            Path selected = reports.getFirst();
            if (Files.size(selected) > MAX_BYTES) return;
            byte[] payload = Files.readAllBytes(selected);
            JsonObject parsed = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
            // Files whose schema or category don't match are left in place and not sent.
            if (parsed.get("schema").getAsInt() != 1 || !"managed-mod-update".equals(parsed.get("category").getAsString())) return;
            // The file is deleted only after a 200 response; otherwise it stays queued for the
            // next call.
            if (post(connection, payload, active)) {
                Files.deleteIfExists(selected);
            }
        } catch (Exception | LinkageError ignored) {}
    }
}
