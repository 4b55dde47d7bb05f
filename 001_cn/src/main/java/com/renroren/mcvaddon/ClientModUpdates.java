/*
 * Reacts to a server "connected" packet by checking the managed-mods URL against the server
 * origin, finding the installed client jar and running one update check on a single daemon worker
 * thread. The volatile `active` connection marks the current session: worker steps pass `() ->
 * active == connection` so a disconnect or a newer connection makes older work stop reporting.
 * resetUpdater cancels the queued or running check and disconnects any HTTP transfer held in
 * `transfer`. Chat notices are handed to the game thread. ensureInstaller packs the installer
 * classes into a content-hashed helper jar, starts it as a separate Java process per plan and
 * waits for its ready file.
 */
package com.renroren.mcvaddon;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class ClientModUpdates {
    static final String FAILURE_MESSAGE = "[Server] mod更新未成功，但仍可正常进行游戏。";
    static final String READY_MESSAGE = "服务器mod更新已就绪，重启游戏后生效。";

    /**
     * Any count of 1 or more gives the same text; zero or negative counts throw instead of
     * reporting an empty batch.
     */
    static String successMessage(int completed) {
        if (completed < 1) {
            throw new IllegalArgumentException("empty update batch");
        }
        return "已完成服务器mod的更新，重启游戏可生效。本次仍可正常游戏。";
    }

    static boolean isSuccessMessage(String message) {
        // Comparing against the text for a count of 1 is enough because the text is the same for
        // every valid count.
        return message.equals(successMessage(1));
    }

    static boolean isGreenMessage(String message) {
        return isSuccessMessage(message) || READY_MESSAGE.equals(message);
    }

    /**
     * Holds one server session: `base` is the server origin, `managed` the validated manifest URL,
     * `current` the version the loader reports for the client mod, and `entry` the class used to
     * identify the platform.
     */
    record Connection(
            URI base,
            Class<?> entry,
            String current,
            URI managed,
            String serverMinecraft,
            String clientMinecraft,
            String loader
    ) {
    }

    private static final System.Logger LOG = System.getLogger("MCV Auto Update");
    /**
     * There is one thread, so checks run one at a time in submission order. It is a daemon thread,
     * so it does not keep the JVM alive at exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mcv-addon-update-check");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * This field is read by the worker without a lock, so it is volatile and compared by identity.
     * It is written only under the class lock.
     */
    private static volatile Connection active;
    /**
     * Holds the HTTP connection of the transfer in progress, so resetUpdater can disconnect it
     * from another thread.
     */
    private static final AtomicReference<HttpURLConnection> transfer = new AtomicReference<>();
    private static Future<?> checkTask;
    /**
     * Live installer processes keyed by plan path. This map is touched only inside the
     * synchronized ensureInstaller.
     */
    private static final Map<Path, Process> installers = new HashMap<>();
    /**
     * Holds the simple class name of the last logged failure, so repeated failures of the same
     * type are logged once.
     */
    private static String warned = "";

    private ClientModUpdates() {
    }

    static void onPacket(JsonObject packet, URI base, Class<?> entry) {
        // Every packet goes to diagnostics, including packets that are not of type "connected".
        ClientDiagnostics.onPacket(packet, base, entry);
        if (!"connected".equals(string(packet, "type"))) {
            return;
        }
        try {
            // An explicit base wins. The packet's baseUrl is used only when base is null. If both
            // are absent, resolved stays null and validateOrigin rejects the URL.
            URI resolved = base != null || !packet.has("baseUrl")
                    ? base : URI.create(string(packet, "baseUrl"));
            if (!packet.has("managedModsUrl")) {
                return;
            }
            URI managed = URI.create(string(packet, "managedModsUrl"));
            // The manifest must be on the same scheme, host and port as the server, at exactly
            // /addon/mods/manifest.
            validateOrigin(resolved, managed, Set.of("/addon/mods/manifest"));
            String loader = PlatformIdentity.loader(entry);
            String clientMinecraft = ManagedModsUpdater.clientMinecraft(entry);
            ManagedModPlatforms.supported(loader, clientMinecraft);
            String current = ManagedModPlatforms
                    .versions(loader)
                    .get("daldevel_client");
            if (current == null) {
                throw new IOException("active Loader has no MCV identity");
            }
            Connection next = new Connection(resolved, entry, current, managed,
                    string(packet, "serverMinecraft"), clientMinecraft, loader);
            synchronized (ClientModUpdates.class) {
                // A repeated packet for the same manifest URL and entry class keeps the running
                // check instead of restarting it.
                if (active != null && active.managed.equals(managed) && active.entry == entry) {
                    return;
                }
                // The old session is reset before `active` changes, so its task is cancelled and
                // its transfer closed before the new check is queued.
                resetUpdater();
                UpdateRouteTransport.beginSession();
                active = next;
                checkTask = WORKER.submit(() -> check(next));
            }
        } catch (Exception | LinkageError e) {
            warn(e);
        }
    }

    static synchronized void disconnect() {
        resetUpdater();
    }

    private static synchronized void resetUpdater() {
        ClientDiagnostics.disconnect();
        active = null;
        if (checkTask != null) {
            // Passing true interrupts the worker if the check is already running.
            checkTask.cancel(true);
            checkTask = null;
        }
        HttpURLConnection old;
        synchronized (transfer) {
            old = transfer.getAndSet(null);
        }
        // The old connection is disconnected outside the `transfer` lock, after the reference has
        // been cleared.
        if (old != null) {
            old.disconnect();
        }
    }

    private static void check(Connection connection) {
        // A check queued before a reset or reconnect exits here without doing any work.
        if (active != connection) {
            return;
        }
        audit("开始检查维护目录：Minecraft=" + connection.clientMinecraft
                + "，Loader=" + connection.loader);
        Path updates = null;
        Consumer<String> reporting = ClientModUpdates::notice;
        UpdateFailureReports.begin(connection, null);
        try {
            UpdateFailureReports.stage("locate-installed");
            Path installed = locate(connection.entry, connection.current);
            // The jar's grandparent is the game directory; for example, /game/mods/client.jar
            // gives /game/config/mcv-addon/updates.
            updates = installed.getParent().getParent()
                    .resolve("config/mcv-addon/updates").toAbsolutePath();
            if (Files.isDirectory(updates)) {
                UpdateFailureReports.retrySaved(connection, updates,
                        () -> active == connection);
            }
            ManagedModsUpdater.check(connection, installed, updates, reporting,
                    () -> active == connection);
        } catch (Exception | LinkageError e) {
            // If locate threw, `updates` is still null and the failure is reported without a
            // report directory.
            failed(connection, updates, reporting, () -> active == connection, e);
            warn(e);
        } finally {
            UpdateFailureReports.clear();
        }
    }

    static String connectedNotice() {
        return McvUpdateVersions.connectedNotice();
    }

    static void audit(String message) {
        String line = "[MCV更新] " + message;
        try {
            // slf4j is looked up by reflection with initialisation off. If it is absent or fails
            // to link, the line goes to System.Logger instead.
            ClassLoader loader = ClientModUpdates.class.getClassLoader();
            Object logger = Class.forName("org.slf4j.LoggerFactory", false, loader)
                    .getMethod("getLogger", String.class).invoke(null, "MCV-Addon-Update");
            Class.forName("org.slf4j.Logger", false, loader)
                    .getMethod("info", String.class).invoke(logger, line);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            LOG.log(System.Logger.Level.INFO, line);
        }
    }

    private static void notice(String message) {
        Minecraft game = Minecraft.getInstance();
        // Chat must be touched on the game thread. A message that arrives while no player exists
        // is dropped.
        game.execute(() -> {
            if (game.player != null) {
                MutableComponent rendered = Component.literal(message);
                // Success and ready messages are shown green and the failure message red. Any
                // other text keeps the default style.
                if (isGreenMessage(message)) {
                    rendered.withStyle(ChatFormatting.GREEN);
                } else if (message.equals(FAILURE_MESSAGE)) {
                    rendered.withStyle(ChatFormatting.RED);
                }
                deliverNotice(game, rendered);
            }
        });
    }

    private static void deliverNotice(Minecraft game, MutableComponent rendered) {
        game.gui.chatListener().handleSystemMessage(rendered, false);
    }

    static void failed(
            Connection connection,
            Path reports,
            Consumer<String> notice,
            BooleanSupplier current,
            Throwable failure
    ) {
        // The notice and report go out only while this connection is still current and only when
        // claimFailure returns true.
        if (current.getAsBoolean() && UpdateFailureReports.claimFailure()) {
            notice.accept(FAILURE_MESSAGE);
            UpdateFailureReports.send(connection, reports, failure, current);
        }
    }

    private static void warn(Throwable failure) {
        String summary = failure.getClass().getSimpleName();
        if (!summary.equals(warned)) {
            warned = summary;
            LOG.log(System.Logger.Level.WARNING,
                    "MCV automatic update check failed; next server join can retry: " + summary);
        }
    }

    static void validateOrigin(URI base, URI managed, Set<String> paths) throws IOException {
        // Because && binds tighter than ||, the scheme test rejects any scheme other than http or
        // https. The query is optional but may hold at most 1024 characters.
        if (base == null || managed == null || base.getHost() == null || managed.getHost() == null
                || managed.getScheme() == null
                || !"http".equalsIgnoreCase(managed.getScheme())
                && !"https".equalsIgnoreCase(managed.getScheme())
                || !base.getScheme().equalsIgnoreCase(managed.getScheme())
                || !base.getHost().equalsIgnoreCase(managed.getHost())
                || port(base) != port(managed) || managed.getRawUserInfo() != null
                || managed.getRawFragment() != null || !paths.contains(managed.getPath())
                || managed.getRawQuery() != null && managed.getRawQuery().length() > 1024) {
            throw new IOException("update origin or route mismatch");
        }
    }

    private static int port(URI uri) {
        return uri.getPort() >= 0
                ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static String string(JsonObject object, String key) {
        // A missing key reads as an empty string, which then fails any equality check against a
        // required value.
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static Path locate(Class<?> entry, String current) throws Exception {
        String loader = PlatformIdentity.loader(entry);
        // toRealPath resolves links in the mods directory, so the origins are compared against its
        // real location.
        Path mods = ManagedModPlatforms.gameDir(loader).resolve("mods").toRealPath();
        String modId = "daldevel_client";
        Set<Path> origins = ManagedModPlatforms.origins(loader, modId, mods);
        if (origins.isEmpty()) {
            throw new IOException("non-file or missing MCV origin");
        }
        Path accepted = null;
        String bytes = null;
        // Sorting makes the accepted path deterministic: the lexicographically first origin is
        // kept. Every origin must have the same hash.
        for (Path origin : new TreeSet<>(origins)) {
            Path path = validTarget(origin, current);
            String next = McvUpdateInstaller.hash(path);
            if (bytes != null && !bytes.equals(next)) {
                throw new IOException("ambiguous different-byte active self origins");
            }
            if (accepted == null) {
                accepted = path;
            }
            bytes = next;
        }
        // The version in the selected jar's metadata must match the version the loader reports, or
        // the check stops.
        if (!current.equals(ManagedModsUpdater.text(
                ManagedModMetadata.select(accepted, loader, modId), "version"
        ))) {
            throw new IOException("Loader/installed MCV version mismatch");
        }
        return accepted;
    }

    private static Path validTarget(Path origin, String current) throws IOException {
        Path path = origin.toAbsolutePath().normalize();
        // A target is accepted only if it is a regular, non-link .jar file whose parent directory
        // is named "mods".
        if (Files.isSymbolicLink(path) || !Files.isRegularFile(path)
                || !path.getFileName().toString().endsWith(".jar")
                || !path.getParent().getFileName().toString().equals("mods")) {
            throw new IOException("invalid installed MCV origin");
        }
        try (ZipFile zip = new ZipFile(path.toFile())) {
            JsonObject metadata = readMetadata(zip);
            if (!"daldevel_client".equals(string(metadata, "id"))
                    || !current.equals(string(metadata, "version"))) {
                throw new IOException("DaldeVel Client Mod origin identity mismatch");
            }
        } catch (RuntimeException e) {
            throw new IOException("invalid MCV metadata", e);
        }
        return path;
    }

    private static JsonObject readMetadata(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry("fabric.mod.json");
        if (entry == null) {
            throw new IOException("missing MCV metadata");
        }
        try (InputStream input = zip.getInputStream(entry)) {
            // Reading one byte past the 32768 limit shows that an entry is oversized without
            // reading the whole entry.
            byte[] bytes = input.readNBytes(32768 + 1);
            if (bytes.length > 32768) {
                throw new IOException("oversized MCV metadata");
            }
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static byte[] fetch(URI uri, long maximum, BooleanSupplier current) throws IOException {
        return fetch(uri, maximum, current, null);
    }

    static byte[] fetch(
            URI uri,
            long maximum,
            BooleanSupplier current,
            UpdateRouteTransport.BodyCheck bodyCheck
    ) throws IOException {
        return UpdateRouteTransport.fetch(
                uri,
                maximum,
                current,
                (route, proxy) -> (HttpURLConnection) route.toURL().openConnection(proxy),
                ProxySelector.getDefault(),
                transfer,
                bodyCheck
        );
    }

    static synchronized void ensureInstaller(Path plan, Path logs) throws Exception {
        Path ready = plan.resolveSibling(plan.getFileName() + ".ready");
        Process process = installers.get(plan);
        // A live process for the same plan is reused. Otherwise the stale ready file is deleted
        // first, so the wait below sees only the new process's file.
        if (process == null || !process.isAlive()) {
            Files.deleteIfExists(ready);
            Map<String, byte[]> classes = new TreeMap<>();
            Deque<Class<?>> pending = new ArrayDeque<>(List.of(
                    McvUpdateInstaller.class, McvSelfFiles.class
            ));
            while (!pending.isEmpty()) {
                Class<?> type = pending.removeFirst();
                // Nested classes are queued too, so the helper jar contains every declared class
                // of both installer types, breadth first.
                Collections.addAll(pending, type.getDeclaredClasses());
                String name = type.getName().replace('.', '/') + ".class";
                try (InputStream input = type.getResourceAsStream("/" + name)) {
                    if (input == null) {
                        throw new IOException("missing installer class");
                    }
                    classes.put(name, input.readAllBytes());
                }
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The TreeMap keeps the entries sorted, so the digest is stable. A zero byte separates
            // each name from its class bytes.
            for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
                digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(entry.getValue());
            }
            // The jar name uses the first 16 hex digits of the digest, so different class contents
            // give different helper files.
            Path helperJar = logs.resolve(
                    "installer-" + HexFormat.of().formatHex(digest.digest()).substring(0, 16)
                            + ".jar");
            if (Files.isSymbolicLink(helperJar)) {
                throw new IOException("linked installer helper");
            }
            boolean reuse = Files.isRegularFile(helperJar)
                    && Files.size(helperJar) <= 1048576L;
            if (reuse) {
                try (ZipFile zip = new ZipFile(helperJar.toFile())) {
                    // An existing jar is reused only if it holds exactly the expected entries with
                    // identical bytes. Reading length+1 bytes catches entries that are longer than
                    // expected.
                    reuse = zip.size() == classes.size();
                    for (Map.Entry<String, byte[]> expected : classes.entrySet()) {
                        ZipEntry item = zip.getEntry(expected.getKey());
                        if (item == null) {
                            reuse = false;
                            break;
                        }
                        try (InputStream input = zip.getInputStream(item)) {
                            if (!Arrays.equals(input.readNBytes(expected.getValue().length + 1),
                                    expected.getValue())) {
                                reuse = false;
                                break;
                            }
                        }
                    }
                } catch (IOException ignored) {
                    reuse = false;
                }
            }
            if (!reuse) {
                // 先写入临时文件，再原子替换辅助程序。
                Path temporaryHelper = Files.createTempFile(logs, ".mcv-helper-", ".part");
                try {
                    try (ZipOutputStream output =
                                 new ZipOutputStream(Files.newOutputStream(temporaryHelper))) {
                        for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
                            output.putNextEntry(new ZipEntry(entry.getKey()));
                            output.write(entry.getValue());
                            output.closeEntry();
                        }
                    }
                    Files.move(temporaryHelper, helperJar,
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    // After a successful move the temporary file is gone and this is a no-op.
                    // After a failure it removes the partial file.
                    Files.deleteIfExists(temporaryHelper);
                }
            }
            boolean windows = System.getProperty("os.name", "")
                    .toLowerCase(Locale.ROOT).contains("win");
            Path javaExecutable = installerJava(
                    Path.of(System.getProperty("java.home")), windows
            );
            // The helper runs on the game's own Java with a small heap. It gets the plan, this
            // process's pid and its start time in epoch milliseconds, or 0 if the start time is
            // unknown.
            process = new ProcessBuilder(
                    javaExecutable.toString(),
                    "-Xms8m", "-Xmx32m",
                    "-cp", helperJar.toString(),
                    McvUpdateInstaller.class.getName(),
                    plan.toString(),
                    Long.toString(ProcessHandle.current().pid()),
                    Long.toString(ProcessHandle.current().info().startInstant()
                            .orElse(Instant.EPOCH).toEpochMilli())
            ).redirectOutput(ProcessBuilder.Redirect.appendTo(
                    logs.resolve("installer.log").toFile()
            )).redirectErrorStream(true).start();
            installers.put(plan, process);
        }
        // The code polls every 25 ms for up to 10 seconds and gives up early if the process exits.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!Files.isRegularFile(ready)) {
            if (!process.isAlive() || System.nanoTime() > deadline) {
                throw new IOException("update installer failed to prepare");
            }
            Thread.sleep(25L);
        }
        // The ready file must name this game process as its parent, or it came from an installer
        // started by an earlier run.
        if (!McvUpdateInstaller.read(ready).getProperty("parentPid")
                .equals(Long.toString(ProcessHandle.current().pid()))) {
            throw new IOException("stale update installer");
        }
    }

    static Path installerJava(Path currentRunHome, boolean windows) throws IOException {
        Path home = currentRunHome.toAbsolutePath().normalize();
        Path bin = home.resolve("bin");
        // On Windows javaw.exe is tried before java.exe. The executable-permission test is applied
        // only on other systems.
        for (String name : windows ? List.of("javaw.exe", "java.exe") : List.of("java")) {
            Path executable = bin.resolve(name);
            if (Files.isRegularFile(executable) && (windows || Files.isExecutable(executable))) {
                return executable;
            }
        }
        throw new IOException(
                "当前游戏的 Java 运行环境缺少可执行启动器，无法安全准备更新；"
                        + "请修复该游戏的 Java 配置。"
        );
    }
}
