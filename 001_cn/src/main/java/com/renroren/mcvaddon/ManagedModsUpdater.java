/*
 * Checks the server's catalog for a newer or different build of this client mod and, when needed,
 * stages a verified jar and a properties install plan under the updates folder, to be applied
 * after the game exits. checkAndStage first tries resumePreparedBeforeCatalog, which reuses a plan
 * this process already wrote without contacting the catalog. Otherwise it filters the catalog with
 * descriptor, checks the active jar and every own-ID archive, downloads or copies the bytes,
 * rechecks them and writes the plan. The static queuedFingerprint links both paths: it is set
 * after a plan is written and compared on later calls.
 */
package com.renroren.mcvaddon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

final class ManagedModsUpdater {
    /**
     * Upper bound of 64 MiB (67,108,864 bytes) on the size a catalog entry may declare; descriptor
     * rejects anything larger.
     */
    static final long MAX_JAR = 64L * 1024L * 1024L;
    static final long MAX_TOTAL = 192L * 1024L * 1024L;
    /**
     * Fingerprint of the plan this process last wrote; empty means none yet. It lives only in
     * memory, so after a restart the first check always takes the full path.
     */
    private static String queuedFingerprint = "";

    private ManagedModsUpdater() {
    }

    /**
     * A missing key reads as the empty string, so later equality and regex checks fail instead of
     * throwing; a present value that is not a primitive can still throw.
     */
    static String text(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    static String clientMinecraft(Class<?> clientMarker) throws Exception {
        return ManagedModPlatforms.minecraft(PlatformIdentity.loader(clientMarker));
    }

    static boolean matches(JsonElement value, String version) throws Exception {
        return matches(value, version, 0);
    }

    /**
     * An array matches when any element matches, so [">=1.21", "<1.20"] accepts 1.21.1 through its
     * first item, and an empty array matches nothing. Nesting deeper than 16, arrays over 256
     * items, non-string leaves and strings over 1024 characters raise IOException instead of being
     * evaluated.
     */
    private static boolean matches(JsonElement value, String version, int depth)
            throws Exception {
        if (depth > 16) {
            throw new IOException("version predicate depth");
        }
        if (value.isJsonArray()) {
            if (value.getAsJsonArray().size() > 256) {
                throw new IOException("version predicate count");
            }
            for (JsonElement item : value.getAsJsonArray()) {
                if (matches(item, version, depth + 1)) {
                    return true;
                }
            }
            return false;
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().length() > 1024) {
            throw new IOException("invalid Fabric predicate");
        }
        // Parse errors from either the predicate or the version propagate to the caller.
        return VersionPredicate.parse(value.getAsString()).test(Version.parse(version));
    }

    /**
     * Uses the loader's current mod versions as the local view and delegates to checkAndStage.
     */
    static void check(ClientModUpdates.Connection connection, Path clientMod, Path updatesRoot,
            Consumer<String> status, BooleanSupplier alive) throws Exception {
        checkAndStage(connection, clientMod, updatesRoot,
                ManagedModPlatforms.versions(connection.loader()), status, alive);
    }

    /**
     * The identity check against localVersions runs before any resume or fetch, and the resume
     * attempt runs before the catalog, so re-joining within the same game reuses the staged jar.
     * Returns quietly when no catalog URL is configured, when the catalog lists no entry for this
     * mod, or when nothing needs to change; any mismatch aborts with IOException.
     */
    static void checkAndStage(ClientModUpdates.Connection connection, Path clientMod,
            Path updatesRoot, Map<String, String> localVersions, Consumer<String> status,
            BooleanSupplier alive) throws Exception {
        UpdateFailureReports.begin(connection, updatesRoot);
        ManagedModPlatforms.supported(connection.loader(), connection.clientMinecraft());
        if (connection.managed() == null) {
            return;
        }
        ClientModUpdates.validateOrigin(connection.base(), connection.managed(),
                Set.of("/addon/mods/manifest"));
        if (!Objects.equals(localVersions.get("daldevel_client"), connection.current())) {
            throw new IOException("active self identity mismatch");
        }
        if (resumePreparedBeforeCatalog(connection, clientMod, updatesRoot, status, alive)) {
            return;
        }
        UpdateFailureReports.stage("self-catalog");
        // The catalog request gets a 256 KiB bound and the descriptor parser as a check on the
        // received bytes; the returned bytes are then parsed again to pick the entry, which is
        // null when none is listed.
        JsonObject selected = descriptor(ClientModUpdates.fetch(connection.managed(),
                256L * 1024L, alive, bytes -> descriptor(bytes, connection)), connection);
        if (selected == null) {
            ClientModUpdates.audit("检查完成：服务器未提供本 Mod 更新；不处理其他 Mod。");
            return;
        }
        UpdateFailureReports.descriptor(selected);
        String id = "daldevel_client";
        String version = text(selected, "version");
        String sha256 = text(selected, "sha256");
        Path clientModPath = clientMod.toAbsolutePath().normalize();
        // Only a plain, non-link .jar directly inside a folder named mods counts as the running
        // copy, because its parent becomes the folder the plan rewrites.
        if (Files.isSymbolicLink(clientModPath)
                || !Files.isRegularFile(clientModPath, LinkOption.NOFOLLOW_LINKS)
                || !clientModPath.getFileName().toString().endsWith(".jar")
                || !clientModPath.getParent().getFileName().toString().equals("mods")) {
            throw new IOException("invalid self origin");
        }
        JsonObject current = ManagedModMetadata.select(clientModPath, connection.loader(), id);
        // The jar's own metadata must report the version the connection believes is loaded.
        if (!connection.current().equals(text(current, "version"))) {
            throw new IOException("installed self version mismatch");
        }
        String currentSha = McvUpdateInstaller.hash(clientModPath);
        // An update is staged when the catalog version is equal or newer and the bytes differ.
        // Installed 1.2.0 against catalog 1.2.0 with another hash gives compare 0, so update is
        // true; against catalog 1.1.0 compare is positive, so update stays false and the target
        // keeps the installed version and hash.
        boolean update = ManagedModPlatforms.compare(connection.loader(), connection.current(), version) <= 0
                && !currentSha.equals(sha256);
        String targetVersion = update ? version : connection.current();
        String targetSha = update ? sha256 : currentSha;
        Path modsRoot = clientModPath.getParent().toRealPath();
        // The canonical file name for the target version; even without an update it may differ
        // from the current name, which the plan then corrects.
        Path target = modsRoot.resolve(McvSelfFiles.fileName(targetVersion));
        // Every own-ID archive in the folder, keyed by path; it must include the active jar, it is
        // compared again after preparation and it is recorded in the plan.
        Map<Path, McvSelfFiles.Stamp> snapshot = McvSelfFiles.scan(modsRoot);
        if (!snapshot.containsKey(clientModPath)) {
            throw new IOException("active self origin missing from archive snapshot");
        }
        // Any archive already newer than the target aborts, so the plan never removes a newer copy
        // in favour of an older one.
        for (McvSelfFiles.Stamp stamp : snapshot.values()) {
            if (ManagedModPlatforms.compare(connection.loader(), stamp.version(), targetVersion) > 0) {
                throw new IOException(
                        "newer own-ID archive found; refusing to downgrade or remove it");
            }
        }
        // A file holding the canonical name that is not one of this mod's archives must not be
        // replaced.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && !snapshot.containsKey(target)) {
            throw new IOException("canonical self filename belongs to an unrelated file");
        }
        // Nothing to stage: same bytes, a single copy, already under its canonical name.
        if (!update && snapshot.size() == 1 && clientModPath.equals(target)) {
            ClientModUpdates.audit("检查完成：本 Mod 为相同或更新版本，文件名与唯一身份正确；未下载 JAR。");
            return;
        }
        // Combines target path, target hash and the snapshot's text, so any added, removed or
        // changed archive yields a new value and forces fresh preparation.
        String fingerprint = target + "|" + targetSha + "|" + snapshot;
        // Reuse only when the same fingerprint was queued in this process and resumeQueued
        // confirms the plan and staged file on disk.
        if (fingerprint.equals(queuedFingerprint)
                && resumeQueued(updatesRoot, fingerprint, targetSha, targetVersion, target)) {
            ClientModUpdates.audit("本次游戏的服务器 Mod 更新已准备好，等待退出游戏后安装；重进服复用已验证文件，不重复下载。");
            if (update) {
                status.accept("服务器mod更新已就绪，重启游戏后生效。");
            }
            return;
        }
        if (!alive.getAsBoolean()) {
            throw new IOException("self update cancelled");
        }
        if (update) {
            status.accept("检测到服务器mod有更新，正在进行更新……");
        }
        Files.createDirectories(updatesRoot);
        if (Files.isSymbolicLink(updatesRoot)) {
            throw new IOException("linked update root");
        }
        // Created inside updatesRoot so the later atomic move stays within one directory and file
        // store.
        Path downloaded = Files.createTempFile(updatesRoot, ".self-", ".part");
        try {
            if (update) {
                UpdateFailureReports.stage("self-download");
                byte[] bytes = ClientModUpdates.fetch(connection.base().resolve(text(selected, "url")),
                        selected.get("size").getAsLong(), alive,
                        candidate -> verifyDownload(candidate, selected));
                verifyDownload(bytes, selected);
                UpdateFailureReports.received(bytes.length, sha256);
                Files.write(downloaded, bytes);
                // The downloaded jar must report the catalog version and suit the running game,
                // and its nested jars for this Minecraft version must have their dependencies met
                // by the versions that will exist after the update.
                JsonObject metadata = ManagedModMetadata.select(downloaded, connection.loader(), id);
                if (!version.equals(text(metadata, "version"))
                        || !ManagedModMetadata.game(metadata, connection)) {
                    throw new IOException("self update identity/game mismatch");
                }
                ArrayList<JsonObject> nestedSelected = new ArrayList<>();
                HashMap<String, String> nestedVersions = new HashMap<>();
                ManagedModMetadata.nestedForGame(downloaded, connection.loader(),
                        connection.clientMinecraft(), nestedSelected, nestedVersions);
                ManagedModMetadata.dependencies(nestedSelected, futureVersions(localVersions,
                        nestedVersions, connection.loader()), connection.loader());
            } else {
                UpdateFailureReports.stage("self-name-dedup");
                // With no byte change the current jar is copied so the plan can still rename it
                // and drop duplicate copies.
                Files.copy(clientModPath, downloaded, StandardCopyOption.REPLACE_EXISTING);
            }
            if (!alive.getAsBoolean()) {
                throw new IOException("self update cancelled");
            }
            // Rescanning catches archives added, removed or altered during the download, and
            // rehashing confirms the temporary file holds the target bytes.
            if (!snapshot.equals(McvSelfFiles.scan(modsRoot))
                    || !McvUpdateInstaller.hash(downloaded).equals(targetSha)) {
                throw new IOException("self archive set changed during preparation");
            }
            long size = Files.size(downloaded);
            // Named by its hash, so preparing the same bytes again replaces the earlier stage
            // instead of adding another.
            Path stage = updatesRoot.resolve(targetSha + ".self.pending");
            if (Files.isSymbolicLink(stage)) {
                throw new IOException("linked self stage");
            }
            Files.move(downloaded, stage, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // Plan format read back by both resume methods: schema 2, one entry at index 0 with
            // source, target, stage, hash and size, and self.N entries for each snapshot archive.
            // parentPid and the plan's file name both carry this process id.
            Properties properties = new Properties();
            properties.setProperty("schema", "2");
            properties.setProperty("id", id);
            properties.setProperty("fingerprint", fingerprint);
            properties.setProperty("parentPid", Long.toString(ProcessHandle.current().pid()));
            properties.setProperty("version", targetVersion);
            properties.setProperty("modsRoot", modsRoot.toString());
            properties.setProperty("updatesRoot", updatesRoot.toRealPath().toString());
            properties.setProperty("count", "1");
            properties.setProperty("0.source", clientModPath.toString());
            properties.setProperty("0.target", target.toString());
            properties.setProperty("0.stage", stage.toString());
            properties.setProperty("0.newSha256", targetSha);
            properties.setProperty("0.size", Long.toString(size));
            properties.setProperty("self.count", Integer.toString(snapshot.size()));
            int index = 0;
            for (Map.Entry<Path, McvSelfFiles.Stamp> entry : snapshot.entrySet()) {
                String prefix = "self." + index++ + ".";
                properties.setProperty(prefix + "path", entry.getKey().toString());
                entry.getValue().store(properties, prefix);
            }
            Path installer = updatesRoot.resolve(
                    "self-" + ProcessHandle.current().pid() + ".properties");
            // The probe runs before the plan is written, so a failing probe leaves no plan behind.
            McvUpdateInstaller.probeAtomicReplace(clientModPath.getParent());
            if (!alive.getAsBoolean()) {
                throw new IOException("self update cancelled");
            }
            McvUpdateInstaller.write(installer, properties);
            ClientModUpdates.ensureInstaller(installer, updatesRoot);
            // Set only after the plan and installer are in place, so a failed preparation never
            // marks anything as queued.
            queuedFingerprint = fingerprint;
            ClientModUpdates.audit((update ? "本 Mod 下载及校验完成" : "本 Mod 字节无需更新，名称/重复副本核验完成")
                    + "，已安排退出后统一名称并只保留一个有效自身包；其他 Mod 不修改。"
                    + "自身副本数=" + snapshot.size());
            if (update) {
                status.accept(ClientModUpdates.successMessage(1));
            }
        } finally {
            // After a successful move the temporary path is gone and this does nothing; on failure
            // it removes the partial file.
            Files.deleteIfExists(downloaded);
        }
    }

    /**
     * Returns true only when a plan this process wrote earlier still matches the disk, letting a
     * re-join skip the catalog. Each failed check returns false, and IOException or
     * IllegalArgumentException is logged and also returns false, so the caller falls back to the
     * full check; other exceptions propagate.
     */
    private static boolean resumePreparedBeforeCatalog(
            ClientModUpdates.Connection connection, Path clientMod,
            Path updatesRoot, Consumer<String> status, BooleanSupplier alive) throws Exception {
        if (queuedFingerprint.isEmpty() || !alive.getAsBoolean()
                || Files.isSymbolicLink(updatesRoot) || !Files.isDirectory(updatesRoot)) {
            return false;
        }
        Path installer = updatesRoot.resolve(
                "self-" + ProcessHandle.current().pid() + ".properties");
        if (Files.isSymbolicLink(installer)
                || !Files.isRegularFile(installer, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try {
            Properties properties = McvUpdateInstaller.read(installer);
            if (!"2".equals(properties.getProperty("schema"))
                    || !"daldevel_client".equals(properties.getProperty("id"))
                    || !Long.toString(ProcessHandle.current().pid())
                            .equals(properties.getProperty("parentPid"))
                    || !"1".equals(properties.getProperty("count"))) {
                return false;
            }
            String queuedVersion = properties.getProperty("version", "");
            String queuedSha = properties.getProperty("0.newSha256", "");
            // The queued hash must be 64 lowercase hex characters and the queued version must not
            // be older than the loaded one.
            if (!queuedSha.matches("[a-f0-9]{64}")
                    || ManagedModPlatforms.compare(connection.loader(), queuedVersion,
                    connection.current()) < 0) {
                return false;
            }
            Path source = clientMod.toAbsolutePath().normalize();
            Path parent = source.getParent().toRealPath();
            // If the active jar already has the queued hash nothing is pending, so the full check
            // decides instead.
            if (!parent.getFileName().toString().equals("mods")
                    || Files.isSymbolicLink(source)
                    || !connection.current().equals(text(ManagedModMetadata.select(
                    source, connection.loader(), "daldevel_client"), "version"))
                    || McvUpdateInstaller.hash(source).equals(queuedSha)) {
                return false;
            }
            Path target = parent.resolve(McvSelfFiles.fileName(queuedVersion));
            Map<Path, McvSelfFiles.Stamp> snapshot = McvSelfFiles.scan(parent);
            // Source, mods folder and updates folder must equal the real paths recorded in the
            // plan, so a plan for another location is not reused.
            if (!snapshot.containsKey(source)
                    || !source.toString().equals(properties.getProperty("0.source"))
                    || !parent.toString().equals(properties.getProperty("modsRoot"))
                    || !updatesRoot.toRealPath().toString().equals(
                    properties.getProperty("updatesRoot"))) {
                return false;
            }
            // Built as in checkAndStage, so it equals queuedFingerprint only while the target,
            // hash and archive snapshot are unchanged.
            String fingerprint = target + "|" + queuedSha + "|" + snapshot;
            if (!fingerprint.equals(queuedFingerprint) || !resumeQueued(updatesRoot,
                    fingerprint, queuedSha, queuedVersion, target)) {
                return false;
            }
            if (!alive.getAsBoolean()) {
                throw new IOException("self update cancelled");
            }
            ClientModUpdates.audit("更新已就绪：当前加载=" + connection.current()
                    + "，待生效=" + queuedVersion
                    + "；待安装包、安装计划及在用文件身份已重新验证，本次重进不访问更新清单或重复下载。");
            status.accept("服务器mod更新已就绪，重启游戏后生效。");
            return true;
        } catch (IOException | IllegalArgumentException ex) {
            ClientModUpdates.audit("待生效更新未通过复核，恢复正常更新检查；原因="
                    + ex.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Confirms this process's plan still records the expected fingerprint, hash, version and
     * target, that its stage sits directly inside the real updates folder with a .pending suffix,
     * and that inspecting the stage gives the same hash and version. On success the installer is
     * ensured again before returning true.
     */
    private static boolean resumeQueued(Path updatesRoot, String fingerprint,
            String sha256, String version, Path target) throws Exception {
        Path installer = updatesRoot.resolve(
                "self-" + ProcessHandle.current().pid() + ".properties");
        if (!Files.isRegularFile(installer, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(updatesRoot)) {
            return false;
        }
        Properties properties = McvUpdateInstaller.read(installer);
        if (!fingerprint.equals(properties.getProperty("fingerprint"))
                || !sha256.equals(properties.getProperty("0.newSha256"))
                || !version.equals(properties.getProperty("version"))
                || !target.toString().equals(properties.getProperty("0.target"))) {
            return false;
        }
        Path stage = Path.of(properties.getProperty("0.stage"))
                .toAbsolutePath().normalize();
        if (!stage.getParent().equals(updatesRoot.toRealPath())
                || !stage.getFileName().toString().endsWith(".pending")) {
            return false;
        }
        try {
            McvSelfFiles.Stamp pending = McvSelfFiles.inspect(stage);
            if (!pending.sha256().equals(sha256) || !pending.version().equals(version)) {
                return false;
            }
        } catch (IOException ex) {
            return false;
        }
        ClientModUpdates.ensureInstaller(installer, updatesRoot);
        return true;
    }

    /**
     * Accepts only a schema 1 catalog from the expected maintainer for this loader and Minecraft
     * version, with at most 32 entries. Non-object entries and other ids are skipped, a second
     * entry for this mod is an error, and null means none was listed. Runtime exceptions, such as
     * from a missing schema field, are rethrown as IOException.
     */
    static JsonObject descriptor(byte[] bytes, ClientModUpdates.Connection connection)
            throws IOException {
        try {
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (root.get("schema").getAsInt() != 1
                    || !text(root, "maintainer").equals("DaldeVel")
                    || !text(root, "loader").equals(connection.loader())
                    || !text(root, "minecraft").equals(connection.clientMinecraft())
                    || !root.has("mods") || !root.get("mods").isJsonArray()) {
                throw new IOException("self catalog family mismatch");
            }
            JsonArray mods = root.getAsJsonArray("mods");
            if (mods.size() > 32) {
                throw new IOException("catalog count limit");
            }
            JsonObject selected = null;
            for (JsonElement element : mods) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                if (!object.has("id") || !object.get("id").isJsonPrimitive()
                        || !object.get("id").getAsJsonPrimitive().isString()
                        || !"daldevel_client".equals(object.get("id").getAsString())) {
                    continue;
                }
                if (selected != null) {
                    throw new IOException("duplicate self descriptor");
                }
                String version = text(object, "version");
                String sha256 = text(object, "sha256");
                // The size must be a JSON number written as 1 to 10 digits without a leading zero,
                // so 0, 012 and 1.5 fail here; the range check then caps it, so 9,999,999,999
                // passes the pattern but exceeds MAX_JAR.
                if (!object.get("size").isJsonPrimitive()
                        || !object.getAsJsonPrimitive("size").isNumber()
                        || !object.get("size").getAsString().matches("[1-9][0-9]{0,9}")) {
                    throw new IOException("invalid self size");
                }
                long size = object.get("size").getAsLong();
                if (version.isBlank() || version.length() > 128
                        || !sha256.matches("[a-f0-9]{64}") || size < 1L || size > MAX_JAR) {
                    throw new IOException("invalid self descriptor");
                }
                // The download URL is resolved against the server base and must pass the same
                // origin check, limited to the download path.
                ClientModUpdates.validateOrigin(connection.base(),
                        connection.base().resolve(text(object, "url")),
                        Set.of("/addon/mods/download"));
                selected = object;
            }
            return selected;
        } catch (IOException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IOException("invalid self catalog", exception);
        }
    }

    /**
     * The bytes must have exactly the declared length, and their SHA-256 as lowercase hex must
     * equal the catalog hash. SHA-256 is required on every Java platform, so a missing algorithm
     * is treated as impossible.
     */
    static void verifyDownload(byte[] bytes, JsonObject descriptor) throws IOException {
        try {
            if (bytes.length != descriptor.get("size").getAsLong()
                    || !text(descriptor, "sha256").equals(HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes)))) {
                throw new IOException("self download length/digest mismatch");
            }
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Starting from a copy of current, each nested version replaces the entry when the key is this
     * mod's own id, is absent, or the nested version is newer. Current {a=1.0} with nested {a=1.2,
     * b=2.0} gives {a=1.2, b=2.0}, while nested a=0.9 keeps a=1.0.
     */
    static Map<String, String> futureVersions(Map<String, String> current,
            Map<String, String> loadedGraph, String loader) throws Exception {
        Map<String, String> result = new HashMap<>(current);
        for (Map.Entry<String, String> entry : loadedGraph.entrySet()) {
            String activeVersion = result.get(entry.getKey());
            if (entry.getKey().equals("daldevel_client") || activeVersion == null
                    || ManagedModPlatforms.compare(loader, entry.getValue(), activeVersion) > 0) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
