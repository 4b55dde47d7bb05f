package com.renroren.mcvaddon;

import com.daldevel.update.ModArchiveMetadata;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;

final class ClientDiagnostics {
    static final long MAX_MILLIS = 30 * 60_000L;
    static final long MAX_LOG = 8L * 1024 * 1024;
    static final long MAX_LOG_TOTAL = 32L * 1024 * 1024;
    static final long MAX_CRASH = 2L * 1024 * 1024;
    static final int CHUNK = 48 * 1024;
    static final int MAX_BODY = 96 * 1024;
    /**
     * Only one session runs at a time. It is replaced only under the class lock.
     */
    private static volatile Session active;
    private static volatile HttpURLConnection transfer;
    private static volatile String gpuVendor = "unavailable";
    private static volatile String gpuRenderer = "unavailable";
    private static volatile String gpuVersion = "unavailable";
    /**
     * -1 means the value has not been captured yet.
     */
    private static volatile int fps = -1;
    private static volatile long frameTimeNs = -1L;
    private static volatile double gpuUtilization = -1D;

    private ClientDiagnostics() {}

    static void onPacket(JsonObject root, URI addonBase, Class<?> clientEntry) {
        String type = text(root, "type");
        if (type.equals("diagnostic_stop")) {
            Session s = active;
            // A stop for another session id is ignored.
            if (s != null && s.id.equals(text(root, "session"))) disconnect();
            return;
        }
        if (type.equals("diagnostic_invite")) {
            try {
                DiagnosticConsent.invite(addonBase, text(root, "session"), root.get("expiresAt").getAsLong());
            } catch (RuntimeException ignored) {
            }
            return;
        }
        if (type.equals("diagnostic_file_request")) {
            Session s = active;
            // File requests are honoured only for the matching live session under scope 2.
            if (s != null && s.scopeVersion >= 2 && s.alive() && s.id.equals(text(root, "session")) && s.expanded != null) {
                s.expanded.request(root);
            }
            return;
        }
        if (!type.equals("diagnostic_start")) return;
        try {
            String session = text(root, "session"), upload = text(root, "uploadPath");
            // Reading expiresAt rejects packets that lack a numeric deadline.
            long expiresAt = root.get("expiresAt").getAsLong(), now = System.currentTimeMillis();
            // The session id must be 16 to 128 URL-safe characters, and only the fixed upload path
            // is accepted.
            if (!session.matches("[A-Za-z0-9_-]{16,128}") || !upload.equals("/addon/client-diag")) return;
            ClientModUpdates.validateOrigin(addonBase, addonBase.resolve(upload), Set.of("/addon/client-diag"));
            String auth = auth(clientEntry);
            if (auth.isBlank() || auth.length() > 1024) return;
            int scopeVersion = root.has("scopeVersion") ? root.get("scopeVersion").getAsInt() : 1;
            if (scopeVersion != 1 && scopeVersion != 2) return;
            long deadline = authorizationDeadline(root, now, scopeVersion);
            if (deadline <= now) return;
            // Scope 2 also requires DiagnosticConsent.consume to succeed for this session.
            if (scopeVersion == 2 && !DiagnosticConsent.consume(addonBase, session)) return;
            Path gameDirectory = Minecraft.getInstance().gameDirectory.toPath().toRealPath();
            Session s = new Session(session, addonBase, clientEntry, auth, gameDirectory, deadline);
            s.scopeVersion = scopeVersion;
            if (scopeVersion == 2) {
                s.expanded = new ExpandedDiagnostics(gameDirectory, new ExpandedDiagnostics.Channel() {
                    public boolean alive() { return s.alive(); }
                    public String clean(String value) { return ClientDiagnostics.clean(s, value, Integer.MAX_VALUE); }
                    public void send(JsonObject body) throws Exception {
                        // Makes up to three attempts with 1 s and then 2 s pauses, and gives up as
                        // soon as the session ends.
                        for (int attempt = 0;; attempt++) {
                            try { ClientDiagnostics.upload(s, body); return; } catch (IOException e) {
                                if (attempt >= 2 || !s.alive()) throw e;
                                Thread.sleep(1_000L * (attempt + 1));
                            }
                        }
                    }
                });
            }
            synchronized (ClientDiagnostics.class) {
                // A repeated start for the running session is ignored. Any other session is
                // stopped before the new one is published.
                if (active != null && active.id.equals(session)) return;
                disconnect();
                active = s;
            }
            // GPU data is queued for capture before the worker thread starts so the first report
            // can include it.
            captureGpu();
            s.thread = Thread.ofVirtual().name("mcv-consented-diagnostics").start(() -> run(s));
        } catch (Exception | LinkageError ignored) {
        }
    }
    static long authorizationDeadline(JsonObject root, long now, int scopeVersion) {
        long requested = root.get("expiresAt").getAsLong();
        // Connection-bound sessions only accept an unbounded deadline under scope version 2.
        if (root.has("connectionBound") && root.get("connectionBound").getAsBoolean())
            return scopeVersion == 2 && requested == Long.MAX_VALUE ? Long.MAX_VALUE : 0L;
        // Accepts a deadline up to 30 minutes plus a 5 s grace ahead of now, then clamps it to 30
        // minutes. Example: now 0 and requested 1_803_000 is accepted as 1_800_000; requested
        // 1_806_000 returns 0. The caller treats any value at or before now as a rejection.
        return requested > now && requested <= now + MAX_MILLIS + 5_000L ? Math.min(requested, now + MAX_MILLIS) : 0L;
    }

    static synchronized void disconnect() {
        DiagnosticConsent.reset();
        Session s = active;
        active = null;
        if (s != null) {
            // The stop flag is set before the interrupt so alive() is already false when the
            // thread wakes. Closing the connection unblocks pending I/O.
            s.stop.set(true);
            if (s.expanded != null) s.expanded.close();
            if (s.thread != null) s.thread.interrupt();
        }
        HttpURLConnection http = transfer;
        if (http != null) http.disconnect();
    }

    private static final class Session {
        final String id, auth;
        final URI base;
        final Class<?> entry;
        final Path root;
        final long until;
        final AtomicBoolean stop = new AtomicBoolean();
        Thread thread;
        long sequence;
        /**
         * -1 means the log has not been opened yet in this session.
         */
        long sourceCursor = -1L;
        long logBytes;
        long initialTruncatedBefore;
        final ArrayDeque<LogChunk> pendingLog = new ArrayDeque<>();
        /**
         * Holds the unfinished last line until the next read completes it.
         */
        String logPending = "";
        int failures;
        long lastRequest;
        long uploadedBytes;
        int scopeVersion = 1;
        ExpandedDiagnostics expanded;

        Session(String id, URI base, Class<?> entry, String auth, Path root, long until) {
            this.id = id;
            this.base = base;
            this.entry = entry;
            this.auth = auth;
            this.root = root;
            this.until = until;
        }

        /**
         * Checking active == this makes a replaced session stop itself.
         */
        boolean alive() {
            return active == this && !stop.get() && System.currentTimeMillis() < until
                    && !Thread.currentThread().isInterrupted();
        }
    }

    private record LogChunk(byte[] bytes, long source, long sourceTotal, long truncatedBefore) {}

    /**
     * A missing or non-string value gives "".
     */
    static String text(JsonObject object, String name) {
        try { return object.has(name) ? object.get(name).getAsString() : ""; } catch (RuntimeException ignored) { return ""; }
    }

    /**
     * A non-string token gives "", which the caller rejects as blank.
     */
    private static String auth(Class<?> clientEntry) throws ReflectiveOperationException {
        Field field = clientEntry.getDeclaredField("token");
        field.setAccessible(true);
        Object value = field.get(null);
        return value instanceof String s ? s : "";
    }

    private static void captureGpu() {
        // GL strings are read on the client thread, which owns the GL context.
        Minecraft.getInstance().execute(() -> {
            try {
                Class<?> gl = Class.forName("org.lwjgl.opengl.GL11");
                Method m = gl.getMethod("glGetString", int.class);
                gpuVendor = String.valueOf(m.invoke(null, 0x1F00));
                gpuRenderer = String.valueOf(m.invoke(null, 0x1F01));
                gpuVersion = String.valueOf(m.invoke(null, 0x1F02));
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
            Minecraft game = Minecraft.getInstance();
            // Each call is looked up reflectively. If the method is absent, the value stays -1.
            try { fps = ((Number) game.getClass().getMethod("getFps").invoke(game)).intValue(); } catch (ReflectiveOperationException | RuntimeException ignored) {}
            try { frameTimeNs = ((Number) game.getClass().getMethod("getFrameTimeNs").invoke(game)).longValue(); } catch (ReflectiveOperationException | RuntimeException ignored) {}
            try { gpuUtilization = ((Number) game.getClass().getMethod("getGpuUtilization").invoke(game)).doubleValue(); } catch (ReflectiveOperationException | RuntimeException ignored) {}
        });
    }

    private static String clean(Session session, String input, int maxChars) {
        String value = input == null ? "" : input;
        if (!session.auth.isBlank()) value = value.replace(session.auth, "<redacted>");
        value = value.replace(session.id, "<session>");
        for (String property : List.of("user.home", "user.dir")) {
            String path = System.getProperty(property, "");
            if (!path.isBlank()) value = value.replace(path, "<local>");
        }
        value = value
                .replaceAll("(?i)((?:https?|wss?)://[^\\s\\\"?<>]+)\\?[^\\s\\\"<>]*", "$1?<redacted>")
                .replaceAll("(?i)(authorization\\s*[:=]\\s*)(?:bearer\\s+)?[^\\s,;]+", "$1<redacted>")
                .replaceAll("(?i)(accessToken|access_token|refreshToken|refresh_token|token|nonce|password|passwd|api[_-]?key|client[_-]?secret|secret|cookie)([\\s\\\"':=]+)[^\\s\\\",;}&]+", "$1$2<redacted>")
                .replaceAll("(?i)[a-z]:\\\\Users\\\\[^\\\\\\s]+", "<home>")
                .replaceAll("/home/[^/\\s]+", "<home>");
        return value.length() > maxChars ? value.substring(0, maxChars) : value;
    }

    /**
     * A file counts only if neither it nor any directory between it and root is a symlink, and its
     * real path stays under root. Reaching a null parent means the file is not under root, so it
     * is refused.
     */
    private static boolean allowed(Path root, Path candidate) throws IOException {
        if (Files.isSymbolicLink(candidate) || !Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)) return false;
        Path parent = candidate.getParent();
        while (parent != null && !parent.equals(root)) {
            if (Files.isSymbolicLink(parent)) return false;
            parent = parent.getParent();
        }
        return parent != null && candidate.toRealPath().startsWith(root);
    }

    private static JsonObject system(Session session) {
        JsonObject out = new JsonObject();
        out.addProperty("osName", System.getProperty("os.name", ""));
        out.addProperty("osVersion", System.getProperty("os.version", ""));
        out.addProperty("osArch", System.getProperty("os.arch", ""));
        out.addProperty("javaVersion", System.getProperty("java.version", ""));
        out.addProperty("javaVendor", System.getProperty("java.vendor", ""));
        out.addProperty("processors", Runtime.getRuntime().availableProcessors());
        out.addProperty("maxHeapBytes", Runtime.getRuntime().maxMemory());
        out.addProperty("gpuVendor", gpuVendor);
        out.addProperty("gpuRenderer", gpuRenderer);
        out.addProperty("gpuVersion", gpuVersion);
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean bean) {
            out.addProperty("physicalMemoryBytes", bean.getTotalMemorySize());
            out.addProperty("freePhysicalMemoryBytes", bean.getFreeMemorySize());
            out.addProperty("processCpuLoad", bean.getProcessCpuLoad());
        }
        if (session.scopeVersion >= 2) out.add("details", DiagnosticHardware.collect(session.root));
        out.addProperty("clientVersion", version(session.entry));
        out.addProperty("loader", PlatformIdentity.loader(session.entry));
        try { out.addProperty("minecraft", ManagedModsUpdater.clientMinecraft(session.entry)); }
        catch (Exception ignored) { out.addProperty("minecraft", "unknown"); }
        return out;
    }

    private static String version(Class<?> clientEntry) {
        try { return String.valueOf(clientEntry.getField("VERSION").get(null)); }
        catch (ReflectiveOperationException ignored) { return "unknown"; }
    }

    private static JsonArray mods(Session session) throws IOException {
        JsonArray result = new JsonArray();
        Path modsDirectory = session.root.resolve("mods");
        if (!Files.isDirectory(modsDirectory) || Files.isSymbolicLink(modsDirectory)) return result;
        try (var stream = Files.list(modsDirectory)) {
            for (Path mod : stream.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted()
                    .limit(session.scopeVersion >= 2 ? 4_096 : 512).toList()) {
                if (!allowed(session.root, mod)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("file", clean(session, mod.getFileName().toString(), 256));
                item.addProperty("bytes", Files.size(mod));
                // Full SHA-256 hashes are only collected under scope version 2.
                if (session.scopeVersion >= 2 && Files.size(mod) <= 512L * 1024 * 1024) {
                    try (InputStream file = Files.newInputStream(mod)) {
                        MessageDigest sha = MessageDigest.getInstance("SHA-256");
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = file.read(buffer)) >= 0) {
                            if (!session.alive()) throw new InterruptedIOException("diagnostic ended");
                            sha.update(buffer, 0, read);
                        }
                        item.addProperty("sha256", HexFormat.of().formatHex(sha.digest()));
                    } catch (NoSuchAlgorithmException cannotOccur) { throw new IOException(cannotOccur); }
                }
                try (ZipFile zip = new ZipFile(mod.toFile())) {
                    ZipEntry metadata = zip.getEntry("fabric.mod.json");
                    if (metadata != null) {
                        try (InputStream input = zip.getInputStream(metadata)) {
                            // Reading one byte past MAX_METADATA detects an oversized entry
                            // without loading it whole.
                            byte[] data = input.readNBytes(ModArchiveMetadata.MAX_METADATA + 1);
                            if (data.length <= ModArchiveMetadata.MAX_METADATA) {
                                JsonObject json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                                for (String key : List.of("id", "version", "name", "environment"))
                                    if (json.has(key) && json.get(key).isJsonPrimitive())
                                        item.addProperty(key, clean(session, json.get(key).getAsString(), 512));
                            }
                        }
                    } else if (zip.getEntry("META-INF/mods.toml") != null) item.addProperty("loaderMetadata", "META-INF/mods.toml");
                } catch (IOException | RuntimeException error) {
                    item.addProperty("metadataError", error.getClass().getSimpleName());
                }
                result.add(item);
                int limit = session.scopeVersion >= 2 ? 4 * 1024 * 1024 : 480 * 1024;
                // Listing stops once the serialized array passes 480 KiB, or 4 MiB under scope 2.
                // The item that crossed the limit stays in, and json() later enforces its own hard
                // limit.
                if (result.toString().getBytes(StandardCharsets.UTF_8).length > limit) break;
            }
        }
        // Loader enumeration runs only for the client entry class with this simple name. Ids
        // already taken from jar metadata are skipped through seen.add.
        if (session.entry.getSimpleName().equals("McvAddonClient")) try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Class<?> containerClass = Class.forName("net.fabricmc.loader.api.ModContainer");
            Class<?> metadataClass = Class.forName("net.fabricmc.loader.api.metadata.ModMetadata");
            Class<?> versionClass = Class.forName("net.fabricmc.loader.api.Version");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Collection<?> loaded = (Collection<?>) loaderClass.getMethod("getAllMods").invoke(loader);
            Set<String> seen = new HashSet<>();
            for (JsonElement element : result) if (element.getAsJsonObject().has("id")) seen.add(element.getAsJsonObject().get("id").getAsString());
            for (Object container : loaded) {
                Object metadata = containerClass.getMethod("getMetadata").invoke(container);
                String id = (String) metadataClass.getMethod("getId").invoke(metadata);
                if (!seen.add(id)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("id", clean(session, id, 128));
                Object version = metadataClass.getMethod("getVersion").invoke(metadata);
                item.addProperty("version", clean(session, (String) versionClass.getMethod("getFriendlyString").invoke(version), 256));
                item.addProperty("origin", "loader-discovered");
                result.add(item);
                int nestedLimit = session.scopeVersion >= 2 ? 4 * 1024 * 1024 : 480 * 1024;
                // The list is capped at 768 entries, or 8192 under scope 2, in addition to the
                // size limit.
                if (result.size() >= (session.scopeVersion >= 2 ? 8_192 : 768) || result.toString()
                        .getBytes(StandardCharsets.UTF_8).length > nestedLimit) break;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        return result;
    }

    private static boolean relevantThread(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("mcv") || name.equals("Render thread") || lower.contains("audio")
                || name.equals("Server thread");
    }

    /**
     * Walks the whole JSON dump recursively and collects every object that has a name and a stack
     * array. Scope 1 keeps only relevant threads. The size check counts characters of the
     * serialized array, not bytes.
     */
    private static void dumpThreads(JsonElement node, Session session, JsonArray out) {
        int limit = session.scopeVersion >= 2 ? 512 : 64;
        int byteLimit = session.scopeVersion >= 2 ? 3 * 1024 * 1024 : 240 * 1024;
        if (out.size() >= limit || out.toString().length() > byteLimit) return;
        if (node.isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray()) dumpThreads(child, session, out);
            return;
        }
        if (!node.isJsonObject()) return;
        JsonObject current = node.getAsJsonObject();
        if (current.has("name") && current.has("stack") && current.get("stack").isJsonArray()
                && (session.scopeVersion >= 2 || relevantThread(text(current, "name")))) {
            JsonObject item = new JsonObject();
            item.addProperty("name", clean(session, text(current, "name"), 128));
            item.addProperty("state", clean(session, text(current, "state"), 64));
            JsonArray frames = new JsonArray();
            for (JsonElement frame : current.getAsJsonArray("stack")) {
                frames.add(clean(session, frame.getAsString(), 384));
                if (frames.size() >= 20) break;
            }
            item.add("stack", frames);
            out.add(item);
        }
        for (Map.Entry<String, JsonElement> entry : current.entrySet()) if (entry.getValue().isJsonObject()
                || entry.getValue().isJsonArray()) dumpThreads(entry.getValue(), session, out);
    }

    private static JsonArray virtualAwareThreads(Session session) {
        JsonArray result = new JsonArray();
        Path directory = session.root.resolve("config/mcv-addon/diag-tmp");
        Path dump = null;
        try {
            // Any symlink from diag-tmp up to the game directory aborts the dump before anything
            // is created there.
            for (Path p = directory; p != null && !p.equals(session.root); p = p.getParent())
                if (Files.isSymbolicLink(p)) throw new IOException("diagnostics temporary path linked");
            Files.createDirectories(directory);
            // Owner-only permissions apply on POSIX file systems. Elsewhere the call is
            // unsupported and skipped.
            try { Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------")); } catch (UnsupportedOperationException ignored) {}
            // A random name keeps concurrent or leftover dumps from colliding.
            dump = directory.resolve("threads-" + UUID.randomUUID() + ".json");
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
                    .dumpThreads(dump.toString(), HotSpotDiagnosticMXBean.ThreadDumpFormat.JSON);
            // The size is checked before opening, and reading one byte past 4 MiB detects a file
            // that grew afterwards.
            if (Files.size(dump) <= 4 * 1024 * 1024) try (InputStream input = Files.newInputStream(dump)) {
                byte[] data = input.readNBytes(4 * 1024 * 1024 + 1);
                if (data.length <= 4 * 1024 * 1024) dumpThreads(JsonParser.parseString(new String(data, StandardCharsets.UTF_8)), session, result);
            }
        } catch (IOException | RuntimeException | LinkageError ignored) {
        } finally {
            // The dump and then the directory are removed. Deleting a non-empty directory fails
            // and is ignored.
            if (dump != null) try { Files.deleteIfExists(dump); } catch (IOException ignored) {}
            try { Files.deleteIfExists(directory); } catch (IOException ignored) {}
        }
        return result;
    }

    private static JsonObject runtime(Session session) {
        JsonObject out = new JsonObject();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        out.addProperty("gpuVendor", gpuVendor);
        out.addProperty("gpuRenderer", gpuRenderer);
        out.addProperty("gpuVersion", gpuVersion);
        out.addProperty("fps", fps);
        out.addProperty("frameTimeNs", frameTimeNs);
        out.addProperty("gpuUtilization", gpuUtilization);
        out.addProperty("heapUsedBytes", heap.getUsed());
        out.addProperty("heapCommittedBytes", heap.getCommitted());
        out.addProperty("heapMaxBytes", heap.getMax());
        out.addProperty("nonHeapUsedBytes", nonHeap.getUsed());
        JsonArray buffers = new JsonArray();
        for (BufferPoolMXBean bean : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            JsonObject item = new JsonObject();
            item.addProperty("name", bean.getName());
            item.addProperty("count", bean.getCount());
            item.addProperty("usedBytes", bean.getMemoryUsed());
            item.addProperty("capacityBytes", bean.getTotalCapacity());
            buffers.add(item);
        }
        out.add("bufferPools", buffers);
        JsonArray collectors = new JsonArray();
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            JsonObject item = new JsonObject();
            item.addProperty("name", bean.getName());
            item.addProperty("collections", bean.getCollectionCount());
            item.addProperty("millis", bean.getCollectionTime());
            collectors.add(item);
        }
        out.add("garbageCollectors", collectors);
        JsonArray detailed = virtualAwareThreads(session);
        Set<String> detailedNames = new HashSet<>();
        for (JsonElement element : detailed) detailedNames.add(text(element.getAsJsonObject(), "name"));
        // Fallback threads are counted on top of those already in the dump, up to 64 in all. Names
        // already dumped are skipped.
        int threadCount = detailed.size();
        for (var entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            String name = thread.getName();
            if (detailedNames.contains(name)) continue;
            if (!relevantThread(name)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("name", clean(session, name, 128));
            item.addProperty("state", thread.getState().toString());
            JsonArray stack = new JsonArray();
            for (int index = 0; index < Math.min(32, entry.getValue().length); index++)
                stack.add(clean(session, entry.getValue()[index].toString(), 512));
            item.add("stack", stack);
            detailed.add(item);
            if (++threadCount >= 64) break;
        }
        out.add("threads", detailed);
        if (session.scopeVersion >= 2) out.add("details", DiagnosticHardware.runtime());
        return out;
    }

    private static JsonObject mcv(Session session) {
        JsonObject out = new JsonObject();
        out.addProperty("version", version(session.entry));
        JsonArray transfers = new JsonArray();
        for (MediaTransferEvents.Event event : MediaTransferEvents.snapshot()) {
            JsonObject item = new JsonObject();
            item.addProperty("sequence", event.sequence());
            item.addProperty("monotonicNs", event.monotonicNs());
            item.addProperty("kind", event.kind());
            item.addProperty("offset", event.offset());
            item.addProperty("bytes", event.bytes());
            item.addProperty("value", event.value());
            transfers.add(item);
        }
        out.add("transferEvents", transfers);
        try {
            Method cache = session.entry.getDeclaredMethod("appendCacheTelemetry", JsonObject.class);
            cache.setAccessible(true);
            cache.invoke(null, out);
        } catch (ReflectiveOperationException | RuntimeException error) {
            out.addProperty("cacheTelemetryError", error.getClass().getSimpleName());
        }
        // Only AtomicLong and String fields are reported. Missing fields are skipped.
        for (String name : List.of("MEDIA_TRANSPORT_MODE", "P2P_NET_MODE", "PEER_BYTES",
                "ORIGIN_BYTES", "DIRECT_BYTES", "UPLOAD_BYTES", "SERVER_UDP_BYTES", "DIAG_HTTP_ACTIVE", "DIAG_HTTP_ERRORS")) try {
            var field = session.entry.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof AtomicLong atomic) out.addProperty(name, atomic.get());
            else if (value instanceof String text) out.addProperty(name, clean(session, text, 256));
        } catch (ReflectiveOperationException ignored) {}
        return out;
    }

    static JsonObject record(String category, String name, long offset, long total, byte[] bytes) {
        JsonObject out = new JsonObject();
        out.addProperty("category", category);
        out.addProperty("relativeName", name);
        out.addProperty("offset", offset);
        out.addProperty("totalBytes", total);
        out.addProperty("encoding", "base64");
        out.addProperty("data", Base64.getEncoder().encodeToString(bytes));
        return out;
    }

    /**
     * Moves the end back while the byte at it is a UTF-8 continuation byte (bits 10xxxxxx), so no
     * chunk starts or ends inside a multi-byte character. Example: start 0, maxEnd 48, data[48] a
     * continuation byte and data[47] a lead byte gives 47. It returns start only if every byte
     * after start is a continuation byte, which valid UTF-8 from String.getBytes never has, so
     * with a 48 KiB limit the chunk always advances.
     */
    static int chunkEnd(byte[] data, int start, int maxEnd) {
        int end = Math.min(data.length, start + maxEnd);
        while (end > start && end < data.length && (data[end] & 0xC0) == 0x80) end--;
        return end;
    }

    private static void upload(Session session, JsonObject record) throws IOException, InterruptedException {
        // Locking on the session serializes uploads from the run thread and the expanded channel.
        // This keeps sequence numbers strictly increasing and the 300 ms spacing exact.
        synchronized (session) {
            if (!session.alive()) throw new InterruptedException("diagnostics session ended");
            // Example: the last request was 100 ms ago, so this sleeps 200 ms. alive() is checked
            // again after the sleep because disconnect may run during it.
            long delay = 300L - (System.currentTimeMillis() - session.lastRequest);
            if (delay > 0L) Thread.sleep(delay);
            if (!session.alive()) throw new InterruptedException("diagnostics session ended");
            JsonObject body = new JsonObject();
            body.addProperty("schema", 1);
            body.addProperty("session", session.id);
            body.addProperty("clientTime", Instant.now().toString());
            body.addProperty("sequence", session.sequence++);
            JsonArray records = new JsonArray();
            records.add(record);
            body.add("records", records);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BODY) throw new IOException("diagnostics chunk bound");
            // The token travels in the query string. clean() replaces query strings of http and ws
            // URLs, so this URL does not appear in uploaded logs.
            URI target = URI.create(session.base.resolve("/addon/client-diag") + "?token="
                    + URLEncoder.encode(session.auth, StandardCharsets.UTF_8) + "&diagSession="
                    + URLEncoder.encode(session.id, StandardCharsets.UTF_8));
            // The per-session budget is 64 MiB under scope 1 and 4 GiB under scope 2. Going over
            // it stops the session for good instead of skipping one record.
            long cap = session.scopeVersion >= 2 ? 4L * 1024 * 1024 * 1024 : 64L * 1024 * 1024;
            if (bytes.length > cap - session.uploadedBytes) {
                session.stop.set(true);
                throw new IOException("diagnostics session byte budget");
            }
            ClientModUpdates.validateOrigin(session.base, target, Set.of("/addon/client-diag"));
            HttpURLConnection connection = (HttpURLConnection) target.toURL().openConnection();
            // Publishing the connection lets disconnect() abort a POST that is blocked on another
            // thread.
            transfer = connection;
            // Redirects are refused so the body and the token only reach the origin checked above.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(3_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try {
                if (!session.alive()) throw new InterruptedException("diagnostics session ended");
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                // lastRequest is set after the write even when the response then fails, so retries
                // still respect the 300 ms spacing.
                session.lastRequest = System.currentTimeMillis();
                int status = connection.getResponseCode();
                if (status != 200) {
                    // Only 401, 403 and 410 end the session. Every other non-200 status is a
                    // failure the caller may retry.
                    if (status == 401 || status == 403 || status == 410) session.stop.set(true);
                    throw new IOException("diagnostics upload HTTP " + status);
                }
                // Only accepted bodies count toward the budget, and only they reset the failure
                // counter.
                session.uploadedBytes += bytes.length;
                session.failures = 0;
            } finally {
                // Clears the shared slot only if no newer connection has replaced it.
                if (transfer == connection) transfer = null;
                connection.disconnect();
            }
        }
    }

    private static void json(Session session, String category, String name, JsonElement value)
            throws IOException, InterruptedException {
        // The whole serialized value is cleaned as one string before chunking, so a secret can't
        // straddle two chunks unredacted. Offsets and totals are in bytes of the cleaned text.
        byte[] bytes = clean(session, value.toString(), Integer.MAX_VALUE).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > (session.scopeVersion >= 2 ? 8 * 1024 * 1024 : 512 * 1024))
            throw new IOException("diagnostics metadata limit");
        for (int offset = 0; offset < bytes.length;) {
            int end = chunkEnd(bytes, offset, CHUNK);
            upload(session, record(category, name, offset, bytes.length, java.util.Arrays.copyOfRange(bytes, offset, end)));
            offset = end;
        }
    }

    /**
     * On the first call the cursor starts at the last 8 MiB of the file and then moves past the
     * next newline, so the first uploaded line is whole. Example: a 10 MiB log starts at 2 MiB
     * plus the rest of that line. That skip point is reported as initialTailTruncatedBeforeBytes.
     */
    private static void gameLog(Session session) throws IOException, InterruptedException {
        flushLog(session);
        Path file = session.root.resolve("logs/latest.log");
        if (!allowed(session.root, file)) return;
        try (RandomAccessFile reader = new RandomAccessFile(file.toFile(), "r")) {
            long length = reader.length();
            if (session.sourceCursor < 0L) {
                session.sourceCursor = Math.max(0L, length - MAX_LOG);
                if (session.sourceCursor > 0L) {
                    reader.seek(session.sourceCursor);
                    int value;
                    while (session.sourceCursor < length && (value = reader.read()) >= 0) {
                        session.sourceCursor++;
                        if (value == '\n') break;
                    }
                }
                session.initialTruncatedBefore = session.sourceCursor;
            }
            // A log shorter than the cursor was replaced or truncated, so reading restarts from 0
            // and the carried partial line is dropped.
            if (length < session.sourceCursor) { session.sourceCursor = 0L; session.logPending = ""; }
            reader.seek(session.sourceCursor);
            while (session.alive() && session.sourceCursor < length && session.logBytes < MAX_LOG_TOTAL) {
                // The read is the smallest of CHUNK, the unread file and the remaining 32 MiB
                // budget.
                byte[] buffer = new byte[(int) Math.min(CHUNK, Math.min(length - session.sourceCursor, MAX_LOG_TOTAL - session.logBytes))];
                reader.readFully(buffer);
                long start = session.sourceCursor;
                session.sourceCursor += buffer.length;
                String text = session.logPending + new String(buffer, StandardCharsets.UTF_8);
                int lastLine = text.lastIndexOf('\n');
                // Text with no newline is held for the next read until it reaches MAX_BODY
                // characters. After that it is sent unsplit so one long line cannot grow pending
                // without bound.
                if (lastLine < 0 && text.length() < MAX_BODY) { session.logPending = text; continue; }
                session.logPending = lastLine >= 0 ? text.substring(lastLine + 1) : "";
                text = lastLine >= 0 ? text.substring(0, lastLine + 1) : text;
                // clean() also cuts the text to MAX_BODY characters.
                byte[] cleaned = clean(session, text, MAX_BODY).getBytes(StandardCharsets.UTF_8);
                long emitted = 0L;
                for (int offset = 0; offset < cleaned.length && session.logBytes + emitted < MAX_LOG_TOTAL;) {
                    int end = chunkEnd(cleaned, offset, (int) Math.min(CHUNK, MAX_LOG_TOTAL - session.logBytes - emitted));
                    // No room is left in the total budget, so reading stops for this cycle.
                    if (end <= offset) return;
                    byte[] part = java.util.Arrays.copyOfRange(cleaned, offset, end);
                    // Chunks are queued before upload. A failed upload leaves them at the head,
                    // and the flushLog call at the start of the next cycle resends them in order.
                    session.pendingLog.addLast(new LogChunk(part, start, length, session.initialTruncatedBefore));
                    emitted += part.length;
                    offset = end;
                }
                flushLog(session);
            }
        }
    }

    private static void flushLog(Session session) throws IOException, InterruptedException {
        while (session.alive() && !session.pendingLog.isEmpty()) {
            LogChunk chunk = session.pendingLog.getFirst();
            // The record offset is the position in the cleaned upload stream (logBytes) and the
            // total is the fixed budget. Source positions travel in separate fields.
            JsonObject record = record("game-log", "logs/latest.log", session.logBytes, MAX_LOG_TOTAL, chunk.bytes);
            record.addProperty("sourceOffset", chunk.source);
            record.addProperty("sourceTotalBytes", chunk.sourceTotal);
            record.addProperty("initialTailTruncatedBeforeBytes", chunk.truncatedBefore);
            upload(session, record);
            session.logBytes += chunk.bytes.length;
            // A chunk is removed only after its upload succeeded.
            session.pendingLog.removeFirst();
        }
    }

    private static void crashes(Session session) throws IOException, InterruptedException {
        Path directory = session.root.resolve("crash-reports");
        if (!Files.isDirectory(directory) || Files.isSymbolicLink(directory)) return;
        List<Path> regular;
        try (var stream = Files.list(directory)) {
            regular = stream
                    .filter(path -> path.getFileName().toString().endsWith(".txt") && !Files.isSymbolicLink(path))
                    .sorted(Comparator.comparingLong((Path path) -> {
                        try { return Files.getLastModifiedTime(path).toMillis(); }
                        catch (IOException ignored) { return 0L; }
                    }).reversed())
                    .limit(3).toList();
        }
        for (Path crash : regular) {
            if (!allowed(session.root, crash)) continue;
            // Characters outside a safe set become underscores, and the last 128 characters are
            // kept so the timestamped end of the name survives.
            String name = crash.getFileName().toString().replaceAll("[^A-Za-z0-9_.-]", "_");
            if (name.length() > 128) name = name.substring(name.length() - 128);
            // Only the first 2 MiB of each report is read.
            long sourceTotal = Math.min(MAX_CRASH, Files.size(crash));
            long emitted = 0L;
            try (InputStream input = Files.newInputStream(crash)) {
                long read = 0L;
                String pending = "";
                while (session.alive() && read < sourceTotal && emitted < MAX_CRASH) {
                    byte[] buffer = input.readNBytes((int) Math.min(CHUNK, sourceTotal - read));
                    if (buffer.length == 0) break;
                    read += buffer.length;
                    String text = pending + new String(buffer, StandardCharsets.UTF_8);
                    int lastLine = text.lastIndexOf('\n');
                    if (lastLine < 0 && read < sourceTotal && text.length() < MAX_BODY) { pending = text; continue; }
                    // On the last read the trailing partial line is sent instead of held, because
                    // no more input will follow.
                    pending = lastLine >= 0 && read < sourceTotal ? text.substring(lastLine + 1) : "";
                    text = lastLine >= 0 && read < sourceTotal ? text.substring(0, lastLine + 1) : text;
                    byte[] cleaned = clean(session, text, MAX_BODY).getBytes(StandardCharsets.UTF_8);
                    for (int offset = 0; offset < cleaned.length && emitted < MAX_CRASH;) {
                        int end = chunkEnd(cleaned, offset, (int) Math.min(CHUNK, MAX_CRASH - emitted));
                        if (end <= offset) break;
                        byte[] part = java.util.Arrays.copyOfRange(cleaned, offset, end);
                        upload(session, record("crash-report", "crashes/" + name, emitted, MAX_CRASH, part));
                        emitted += part.length;
                        offset = end;
                    }
                }
            }
        }
    }

    private static void run(Session session) {
        try {
            // Each one-time step is marked done only after it succeeds. An IOException retries it
            // on the next cycle.
            boolean system = false, mods = false, sentCrashes = false;
            if (session.expanded != null) session.expanded.start();
            while (session.alive()) {
                try {
                    captureGpu();
                    if (!system) { json(session, "hardware", "hardware.json", system(session)); system = true; }
                    if (!mods) { json(session, "mods", "mods.json", mods(session)); mods = true; }
                    json(session, "runtime", "runtime.json", runtime(session));
                    json(session, "mcv", "mcv.json", mcv(session));
                    gameLog(session);
                    if (!sentCrashes) { crashes(session); sentCrashes = true; }
                } catch (IOException ignored) {
                    session.failures++;
                }
                // Cycles run every 15 s, sleeping in steps of at most 1 s so a stop is noticed
                // quickly.
                long next = System.currentTimeMillis() + 15_000L;
                while (session.alive() && System.currentTimeMillis() < next)
                    Thread.sleep(Math.max(1L, Math.min(1_000L, next - System.currentTimeMillis())));
            }
        } catch (Exception | LinkageError ignored) {
        } finally {
            if (session.expanded != null) session.expanded.close();
            // Clears the active slot only if no newer session has replaced this one.
            synchronized (ClientDiagnostics.class) { if (active == session) active = null; }
        }
    }
}
