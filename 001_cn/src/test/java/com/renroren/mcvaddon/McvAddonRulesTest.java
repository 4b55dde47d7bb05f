package com.renroren.mcvaddon;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldevel.update.ModArchiveMetadata;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the update and diagnostics jobs rest on, called directly. */
class McvAddonRulesTest {
    /**
     * Loopback origin that every fetched URI is compared against.
     */
    static final URI BASE = URI.create("http://127.0.0.1:8080/");
    static final ClientModUpdates.Connection CONNECTION = new ClientModUpdates.Connection(BASE, McvAddonClient.class, "4.13.8",
            URI.create("http://127.0.0.1:8080/addon/mods/manifest"), "26.3", "26.3", "fabric");
    static final String SHA = "a".repeat(64);

    @Test
    void onlyTheSameOriginAndAnExpectedPathAreFetched() {
        Set<String> manifest = Set.of("/addon/mods/manifest");
        // The query string alone may differ from the allowed path.
        assertDoesNotThrow(() -> ClientModUpdates.validateOrigin(BASE, URI.create("http://127.0.0.1:8080/addon/mods/manifest?token=x"), manifest));
        // Each differs in one way: host alias, port, scheme, path, user info, fragment, a non-http
        // scheme, or a 1025-character query.
        for (String foreign : new String[] {"http://localhost:8080/addon/mods/manifest", "http://127.0.0.1:8081/addon/mods/manifest",
                "https://127.0.0.1:8080/addon/mods/manifest", "http://127.0.0.1:8080/addon/mods/other",
                "http://user@127.0.0.1:8080/addon/mods/manifest", "http://127.0.0.1:8080/addon/mods/manifest#x",
                "ftp://127.0.0.1:8080/addon/mods/manifest", "http://127.0.0.1:8080/addon/mods/manifest?" + "q".repeat(1025)}) {
            assertThrows(IOException.class, () -> ClientModUpdates.validateOrigin(BASE, URI.create(foreign), manifest), foreign);
        }
    }

    @Test
    void theManifestNamesOneWellFormedEntryOfThisModOnTheDownloadPath() throws Exception {
        assertEquals("4.13.9", ManagedModsUpdater.descriptor(manifest(entry("4.13.9", SHA, "12", "/addon/mods/download"))
                .getBytes(StandardCharsets.UTF_8), CONNECTION)
                .get("version").getAsString());
        // A manifest without this mod's id gives null (no update), not an error.
        assertNull(ManagedModsUpdater.descriptor(manifest("{\"id\":\"other_mod\"}").getBytes(StandardCharsets.UTF_8), CONNECTION), "no entry of this mod: no update");
        // Each is refused: duplicate entry, size 0, size as a string, size above MAX_JAR,
        // upper-case hex, blank version, absolute foreign URL, the manifest path as the download,
        // another Minecraft version, another maintainer, schema 2, non-object root.
        for (String bad : new String[] {
                manifest(entry("4.13.9", SHA, "12", "/addon/mods/download") + "," + entry("4.13.9", SHA, "12", "/addon/mods/download")),
                manifest(entry("4.13.9", SHA, "0", "/addon/mods/download")),
                manifest(entry("4.13.9", SHA, "\"12\"", "/addon/mods/download")),
                manifest(entry("4.13.9", SHA, Long.toString(ManagedModsUpdater.MAX_JAR + 1), "/addon/mods/download")),
                manifest(entry("4.13.9", "A".repeat(64), "12", "/addon/mods/download")),
                manifest(entry(" ", SHA, "12", "/addon/mods/download")),
                manifest(entry("4.13.9", SHA, "12", "http://localhost:8080/addon/mods/download")),
                manifest(entry("4.13.9", SHA, "12", "/addon/mods/manifest")),
                manifest(entry("4.13.9", SHA, "12", "/addon/mods/download")).replace("26.3", "26.2"),
                manifest(entry("4.13.9", SHA, "12", "/addon/mods/download")).replace("DaldeVel", "Other"),
                manifest(entry("4.13.9", SHA, "12", "/addon/mods/download")).replace("\"schema\":1", "\"schema\":2"),
                "[]"}) {
            assertThrows(IOException.class, () -> ManagedModsUpdater.descriptor(bad.getBytes(StandardCharsets.UTF_8), CONNECTION), bad);
        }
        JsonObject descriptor = JsonParser.parseString(entry("4.13.9", SHA, "3", "/addon/mods/download")).getAsJsonObject();
        // Three zero bytes match the declared size but not the declared sha256, so verification
        // must fail.
        assertThrows(IOException.class, () -> ManagedModsUpdater.verifyDownload(new byte[3], descriptor));
    }

    @Test
    void archiveMetadataIsTheFabricRecordOfTheJar(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("a.jar");
        Files.write(jar, McvSelfUpdateTest.zip(("{\"id\":\"daldevel_client\",\"version\":\"4.13.9\",\"provides\":[\"dvc\"],"
                + "\"jars\":[{\"file\":\"META-INF/jars/x.jar\"}],\"recommends\":{\"jei\":\">=31\"},\"custom\":{}}").getBytes(StandardCharsets.UTF_8)));
        JsonObject record = ModArchiveMetadata.read(jar, "fabric").getFirst();
        // The record is tagged with the loader style it was read as.
        assertEquals("fabric", record.get("_style").getAsString());
        // "recommends" comes back under "_optional", and "custom" is dropped.
        assertEquals(">=31", record.getAsJsonObject("_optional").get("jei").getAsString());
        assertEquals("META-INF/jars/x.jar", record.getAsJsonArray("jars").get(0).getAsJsonObject().get("file").getAsString());
        assertFalse(record.has("custom"));
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // An 8-byte read limit, smaller than the metadata, must throw rather than truncate.
            assertThrows(IOException.class, () -> ModArchiveMetadata.bytes(zip, "fabric.mod.json", 8));
            assertThrows(IOException.class, () -> ModArchiveMetadata.bytes(zip, "META-INF/jars/x.jar", 1 << 20));
        }
        Path library = dir.resolve("library.jar");
        Files.write(library, emptyJar());
        // A jar without mod metadata is reported as Absent by both readers, not as a broken mod.
        assertThrows(ModArchiveMetadata.Absent.class, () -> ModArchiveMetadata.read(library, "fabric"));
        assertThrows(ManagedModMetadata.Absent.class, () -> ManagedModMetadata.read(library, "fabric"));
        // Reading a Fabric jar as Forge is Absent as well.
        assertThrows(ModArchiveMetadata.Absent.class, () -> ModArchiveMetadata.read(jar, "forge"));
    }

    @Test
    void installerKeepsChangedCopiesAndRefusesAStageOtherThanPlanned(@TempDir Path dir) throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        Path updates = Files.createDirectories(dir.resolve("updates"));
        Path old = mods.resolve("old.jar"), changed = mods.resolve("changed.jar"), stage = updates.resolve("new.pending");
        Files.write(old, jar("4.13.8"));
        Files.write(changed, jar("4.13.7"));
        Files.write(stage, jar("4.13.9"));
        Properties plan = new Properties();
        plan.setProperty("schema", "2");
        plan.setProperty("id", "daldevel_client");
        plan.setProperty("count", "1");
        plan.setProperty("version", "4.13.9");
        plan.setProperty("modsRoot", mods.toString());
        plan.setProperty("0.stage", stage.toString());
        plan.setProperty("0.target", mods.resolve("new.jar").toString());
        plan.setProperty("0.newSha256", McvUpdateInstaller.hash(stage));
        plan.setProperty("0.size", Long.toString(Files.size(stage)));
        plan.setProperty("self.count", "2");
        plan.setProperty("self.0.path", old.toString());
        McvSelfFiles.inspect(old).store(plan, "self.0.");
        plan.setProperty("self.1.path", changed.toString());
        McvSelfFiles.inspect(changed).store(plan, "self.1.");
        // The staged jar holds 4.13.9. A plan naming 4.13.10 must be refused before anything
        // moves, because the real apply below still finds the stage.
        Properties wrongVersion = (Properties) plan.clone();
        wrongVersion.setProperty("version", "4.13.10");
        assertThrows(IOException.class, () -> McvUpdateInstaller.apply(wrongVersion));
        // Rewriting the file after the plan recorded it makes its recorded state stale. The
        // installer must then leave this copy in place.
        Files.write(changed, jar("4.13.6"));
        McvUpdateInstaller.apply(plan);
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(changed), "a copy changed since the plan stays");
        assertEquals("4.13.9", McvSelfFiles.version(mods.resolve("new.jar")));
        assertFalse(Files.exists(stage));
    }

    @Test
    void diagnosticDeadlinesAreBoundedUnlessScopeTwoIsBoundToTheConnection() {
        long now = 1_000_000L;
        // A deadline 60 seconds ahead for unbound scope 1 is kept as given.
        assertEquals(now + 60_000, ClientDiagnostics.authorizationDeadline(deadline(now + 60_000, false), now, 1));
        // More than MAX_MILLIS (plus slack) ahead is refused with 0. So is a deadline equal to
        // now.
        assertEquals(0L, ClientDiagnostics.authorizationDeadline(deadline(now + ClientDiagnostics.MAX_MILLIS + 5_001, false), now, 1));
        assertEquals(0L, ClientDiagnostics.authorizationDeadline(deadline(now, false), now, 1));
        // An unbounded deadline holds only for scope 2 bound to the connection. Scope 1, or a
        // finite bound deadline, gives 0.
        assertEquals(Long.MAX_VALUE, ClientDiagnostics.authorizationDeadline(deadline(Long.MAX_VALUE, true), now, 2));
        assertEquals(0L, ClientDiagnostics.authorizationDeadline(deadline(Long.MAX_VALUE, true), now, 1));
        assertEquals(0L, ClientDiagnostics.authorizationDeadline(deadline(now + 60_000, true), now, 2));
    }

    @Test
    void transferEventsKeepTheLatestInOrder() {
        // Adds ten more than the cap. The ten oldest must go and the kept sequences must be
        // consecutive.
        for (int i = 0; i < MediaTransferEvents.MAX_EVENTS + 10; i++) MediaTransferEvents.add("peer_window", i, 1, 0);
        var events = MediaTransferEvents.snapshot();
        assertEquals(MediaTransferEvents.MAX_EVENTS, events.size());
        assertEquals(10L, events.getFirst().offset());
        assertEquals(events.getFirst().sequence() + MediaTransferEvents.MAX_EVENTS - 1, events.getLast().sequence());
    }

    static JsonObject deadline(long expiresAt, boolean bound) {
        JsonObject root = new JsonObject();
        root.addProperty("expiresAt", expiresAt);
        if (bound) root.addProperty("connectionBound", true);
        return root;
    }

    static byte[] jar(String version) throws IOException {
        return McvSelfUpdateTest.zip(("{\"id\":\"daldevel_client\",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    static byte[] emptyJar() throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("lib/A.class"));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String entry(String version, String sha, String size, String url) {
        return "{\"id\":\"daldevel_client\",\"version\":\"" + version + "\",\"sha256\":\"" + sha + "\",\"size\":" + size + ",\"url\":\"" + url + "\"}";
    }

    static String manifest(String entries) {
        return "{\"schema\":1,\"maintainer\":\"DaldeVel\",\"loader\":\"fabric\",\"minecraft\":\"26.3\",\"mods\":[" + entries + "]}";
    }
}
