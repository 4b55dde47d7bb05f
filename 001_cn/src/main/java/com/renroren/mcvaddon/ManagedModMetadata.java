/*
 * Reads Mod metadata records from jar archives for the active Loader, selects or gathers them, and
 * checks id-to-version maps against their dependency rules. read turns the archive reader's
 * missing-metadata exception into the local Absent type, which nested treats as "no Mod here". The
 * two nestedFor methods walk jar-in-jar entries through nested, which shares one lineage map and
 * one byte counter across every recursion level. addVersions fills the id-to-version maps that
 * dependencies and affectedFailures test through rule, and rule rejects any metadata style other
 * than blank or fabric.
 */
package com.renroren.mcvaddon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class ManagedModMetadata {
    private ManagedModMetadata() {}
    /**
     * Absent is an IOException, so broad IOException handlers also catch it, while nested catches
     * it by type to skip archives that have no metadata for the Loader.
     */
    static final class Absent extends IOException { Absent() { super("no metadata for active Loader"); } }
    static List<JsonObject> read(Path jar, String loader) throws Exception {
        try {
            return com.daldevel.update.ModArchiveMetadata.read(jar, loader);
        } catch (com.daldevel.update.ModArchiveMetadata.Absent e) {
            throw new Absent();
        }
    }
    static byte[] bytes(java.util.zip.ZipFile archive, String path, int max) throws IOException {
        return com.daldevel.update.ModArchiveMetadata.bytes(archive, path, max);
    }
    /**
     * Fails with the same "ambiguous" error unless the jar holds exactly one record whose id
     * equals expectedId; two records where one matches still fails, because records.size() is 2.
     */
    static JsonObject select(Path jar, String loader, String expectedId) throws Exception {
        List<JsonObject> records = read(jar, loader);
        List<JsonObject> matches = records.stream().filter(record -> ManagedModsUpdater.text(record, "id").equals(expectedId)).toList();
        if (records.size() != 1 || matches.size() != 1) throw new IOException("ambiguous managed multi-Mod container");
        return matches.getFirst();
    }
    /**
     * Keeps the highest version per id: if the map holds 1.0.0 and the record says 1.2.0, compare
     * is positive and 1.2.0 replaces it. Provided IDs use putIfAbsent, so an existing entry is
     * never raised. A provided ID must be 2 to 64 characters of the lowercase pattern; a bad one
     * throws after the main id has already been written.
     */
    static void addVersions(JsonObject json, Map<String, String> installed, String loader) throws Exception {
        String id = ManagedModsUpdater.text(json, "id"), version = ManagedModsUpdater.text(json, "version");
        String previous = installed.get(id);
        if (previous == null || ManagedModPlatforms.compare(loader, version, previous) > 0) installed.put(id, version);
        if (json.has("provides")) for (JsonElement e : json.getAsJsonArray("provides")) {
            String provided = e.getAsString(); if (!provided.matches("[a-z][a-z0-9_-]{1,63}")) throw new IOException("invalid provided Mod ID"); installed.putIfAbsent(provided, version);
        }
    }
    /**
     * Collects into a private list so the caller's lists are touched only after deduplication, and
     * the depth-0 walk includes the outer jar's own compatible records. Records sharing an id are
     * kept once if they are JSON-equal and otherwise abort the call.
     */
    static void nestedForGame(Path outer, String loader, String game, List<JsonObject> nested, Map<String, String> installed) throws Exception {
        ManagedModPlatforms.supported(loader, game);
        List<JsonObject> discovered = new ArrayList<>();
        nested(outer, loader, game, discovered, new HashMap<>(), 0, new long[] { 0 });
        Map<String, JsonObject> selected = new LinkedHashMap<>(); for (JsonObject record : discovered) { String id = ManagedModsUpdater.text(record, "id"); JsonObject previous = selected.putIfAbsent(id, record); if (previous != null && !previous.equals(record)) throw new IOException("ambiguous compatible nested Mod ID: " + id); }
        for (JsonObject record : selected.values()) { nested.add(record); addVersions(record, installed, loader); }
    }
    /**
     * Appends straight into the caller's list without deduplication or version recording, and
     * entries already in that list count toward nested's 512 limit.
     */
    static void nestedExistingForGame(Path outer, String loader, String game, List<JsonObject> nested) throws Exception {
        ManagedModPlatforms.supported(loader, game); nested(outer, loader, game, nested, new HashMap<>(), 0, new long[] { 0 });
    }
    // Recursively collects jar-in-jar Mod metadata, bounded in depth, Mod count and extracted bytes.
    private static void nested(Path archive, String loader, String game, List<JsonObject> nested, Map<String, String> lineage, int depth, long[] inflated) throws Exception {
        if (depth > 4 || nested.size() > 512) throw new IOException("nested Mod limits");
        // Only Absent ends the branch quietly; any other read failure propagates.
        List<JsonObject> records = List.of(); try { records = read(archive, loader); } catch (Absent ignored) { return; }
        // Records that declare no minecraft dependency are kept. If none survive, this archive's
        // jars are never opened. The loader is passed as the style, so rule sees "fabric".
        if (game != null) { List<JsonObject> compatible = new ArrayList<>(); for (JsonObject record : records) if (!record.has("depends") || !record.getAsJsonObject("depends").has("minecraft") || rule(record.getAsJsonObject("depends").get("minecraft"), game, loader)) compatible.add(record); records = compatible; if (records.isEmpty()) return; }
        for (JsonObject record : records) { nested.add(record); addVersions(record, lineage, loader); }
        if (nested.size() > 512) throw new IOException("nested Mod count");
        try (java.util.zip.ZipFile outer = new java.util.zip.ZipFile(archive.toFile())) {
            // A jars element may be a plain string or an object with a file field, and only
            // records that passed the game filter contribute targets.
            List<String> targets = new ArrayList<>(); for (JsonObject record : records) if (record.has("jars")) for (JsonElement element : record.getAsJsonArray("jars")) targets.add(element.isJsonPrimitive() ? element.getAsString() : ManagedModsUpdater.text(element.getAsJsonObject(), "file"));
            if (targets.size() > 512) throw new IOException("nested Mod count");
            for (String entryPath : targets) {
                // A bad entry name fails the whole walk instead of being skipped.
                if (entryPath.isBlank() || entryPath.startsWith("/") || entryPath.contains("..") || entryPath.contains("\\")) throw new IOException("unsafe nested Mod path");
                byte[] bytes = bytes(outer, entryPath, 64 * 1024 * 1024);
                // The one-element array carries a single budget through all levels: three entries
                // of exactly 64 MiB total 192 MiB and pass, and any further byte fails.
                inflated[0] += bytes.length; if (inflated[0] > 192L * 1024 * 1024) throw new IOException("nested Mod byte limit");
                // read takes a Path, so the entry is written to a temp file, and the finally block
                // removes it even when recursion throws.
                Path extracted = java.nio.file.Files.createTempFile("mcv-managed-nested-", ".jar");
                try { java.nio.file.Files.write(extracted, bytes); nested(extracted, loader, game, nested, lineage, depth + 1, inflated); }
                finally { java.nio.file.Files.deleteIfExists(extracted); }
            }
        }
    }
    static boolean game(JsonObject json, ClientModUpdates.Connection connection) throws Exception {
        // Unlike nested's filter, a record must declare a minecraft dependency that accepts the
        // connection's client version. The style comes from the record's _style.
        if ("server".equals(ManagedModsUpdater.text(json, "environment"))) return false;
        return json.has("depends") && json.getAsJsonObject("depends").has("minecraft") && rule(json.getAsJsonObject("depends").get("minecraft"), connection.clientMinecraft(), ManagedModsUpdater.text(json, "_style"));
    }
    /**
     * A depends entry whose installed value is missing or null counts as unsatisfied, and a breaks
     * entry fails only when it is present and matched. The first violation throws, naming the
     * relation, the Mod and the dependency.
     */
    static void dependencies(Collection<JsonObject> mods, Map<String, String> installed, String loader) throws Exception {
        for (JsonObject json : mods) {
            String style = ManagedModsUpdater.text(json, "_style");
            for (String relation : List.of("depends", "breaks")) if (json.has(relation)) for (Map.Entry<String, JsonElement> dependency : json.getAsJsonObject(relation).entrySet()) {
                String installedVersion = installed.get(dependency.getKey()); boolean satisfied = installedVersion != null && rule(dependency.getValue(), installedVersion, style);
                if ((relation.equals("breaks")) ? satisfied : !satisfied) throw new IOException("incompatible " + relation + " for " + ManagedModsUpdater.text(json, "id") + ": " + dependency.getKey());
            }
        }
    }
    /**
     * Returns ids whose relation fails after the change, but only for ids whose entry changed. A
     * missing _optional target is fine, and an exception from rule, including an unsupported
     * style, marks the id as failed instead of propagating.
     */
    static Set<String> affectedFailures(JsonObject json, Map<String, String> before, Map<String, String> after) throws Exception {
        Set<String> result = new LinkedHashSet<>(); String style = ManagedModsUpdater.text(json, "_style");
        for (String relation : List.of("depends", "breaks", "_optional")) if (json.has(relation)) for (Map.Entry<String, JsonElement> dependency : json.getAsJsonObject(relation).entrySet()) {
            // Comparing containsKey as well catches a change between an absent id and one mapped
            // to null, which Objects.equals alone would miss.
            String id = dependency.getKey(), afterVersion = after.get(id); if (Objects.equals(before.get(id), afterVersion) && before.containsKey(id) == after.containsKey(id)) continue;
            try {
                boolean satisfied = afterVersion != null && rule(dependency.getValue(), afterVersion, style);
                if (relation.equals("breaks") ? satisfied : relation.equals("_optional") ? afterVersion != null && !satisfied : !satisfied) result.add(id);
            } catch (Exception e) { result.add(id); }
        }
        return result;
    }
    static boolean rule(JsonElement rule, String version, String style) throws Exception { if (!style.isBlank() && !style.equals("fabric")) throw new IOException("unsupported metadata style"); return ManagedModsUpdater.matches(rule, version); }
}
