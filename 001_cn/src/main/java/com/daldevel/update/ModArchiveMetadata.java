package com.daldevel.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the loader metadata of a mod archive: the records its loader would load from it. */
public final class ModArchiveMetadata {
    public static final int MAX_METADATA = 32 * 1024;

    /** The archive has no metadata for the requested loader. */
    public static final class Absent extends IOException {
        public Absent(String message) {
            super(message);
        }
    }

    private ModArchiveMetadata() {
    }

    /**
     * The archive's {@code fabric.mod.json} as one record: id, version, provides, depends, breaks, jars and
     * environment as written, {@code _style} the loader and {@code _optional} its {@code recommends}.
     */
    public static List<JsonObject> read(Path jar, String loader) throws IOException {
        if (!"fabric".equals(loader)) throw new Absent("no metadata reader for loader " + loader);
        JsonObject json;
        try (ZipFile archive = new ZipFile(jar.toFile())) {
            if (archive.getEntry("fabric.mod.json") == null) throw new Absent("no fabric.mod.json");
            json = JsonParser.parseString(new String(bytes(archive, "fabric.mod.json", MAX_METADATA),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IllegalStateException | com.google.gson.JsonParseException invalid) {
            throw new IOException("invalid fabric.mod.json", invalid);
        }
        JsonObject record = new JsonObject();
        for (String key : List.of("id", "version", "environment", "provides", "depends", "breaks", "jars")) {
            JsonElement value = json.get(key);
            if (value != null && !value.isJsonNull()) record.add(key, value.deepCopy());
        }
        if (!record.has("id") || !record.has("version")) throw new IOException("fabric.mod.json lacks id or version");
        record.addProperty("_style", loader);
        if (json.has("recommends") && json.get("recommends").isJsonObject()) {
            record.add("_optional", json.get("recommends").deepCopy());
        }
        return List.of(record);
    }

    /** The bytes of one archive entry, refusing a missing entry or one larger than {@code max}. */
    public static byte[] bytes(ZipFile archive, String path, int max) throws IOException {
        ZipEntry entry = archive.getEntry(path);
        if (entry == null || entry.isDirectory()) throw new IOException("missing archive entry " + path);
        try (InputStream input = archive.getInputStream(entry)) {
            byte[] bytes = input.readNBytes(max + 1);
            if (bytes.length > max) throw new IOException("oversized archive entry " + path);
            return bytes;
        }
    }
}
