// Stand-in for Fabric Loader: reads every fabric.mod.json on the class path, makes their entrypoints, and reports
// the mods the host says it has loaded (Minecraft, JEI, Jade, ...), as the real loader reports what is installed.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipFile;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    private final List<String> mixinConfigs = new ArrayList<>();
    private final Map<String, Path> origins = new LinkedHashMap<>();
    private Path gameDir = Path.of("run");

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    private FabricLoader() {
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) read(files.nextElement());
        } catch (Exception e) {
            throw new IllegalStateException("fabric.mod.json unreadable", e);
        }
    }

    private void read(URL url) throws Exception {
        JsonObject json;
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        addMod(json.get("id").getAsString(), json.get("version").getAsString());
        if (json.has("mixins")) for (JsonElement config : json.getAsJsonArray("mixins"))
            mixinConfigs.add(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
        String root = url.toString().substring(0, url.toString().length() - "fabric.mod.json".length());
        origins.put(json.get("id").getAsString(), Path.of(new URL(root.startsWith("jar:") ? root.substring(4, root.length() - 2) : root).toURI()));
        if (!json.has("entrypoints")) return;
        for (var entry : json.getAsJsonObject("entrypoints").entrySet()) {
            for (JsonElement value : entry.getValue().getAsJsonArray()) {
                // An object entry's adapter is ignored; every value is loaded as a plain class
                // name.
                String name = value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString();
                entrypoints.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(name);
            }
        }
    }

    /** Host side: a mod the game has loaded (the start class names Minecraft and the other installed mods). */
    public void addMod(String id, String version) {
        mods.put(id, new LoadedMod(id, Version.parse(version)));
    }

    /** A loaded mod; public, as the real loader's classes are, so that reflection reaches its members. */
    public record LoadedMod(String id, Version version) implements ModContainer, ModMetadata {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public String getId() { return id; }
        @Override public Version getVersion() { return version; }
    }

    public record VersionString(String text) implements Version {
        @Override public String getFriendlyString() { return text; }
    }

    /** Host side: where the game runs. */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
        try (var jars = Files.newDirectoryStream(gameDir.resolve("mods"), "*.jar")) {
            for (Path jar : jars) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    var entry = zip.getEntry("fabric.mod.json");
                    if (entry == null) continue;
                    String id = JsonParser.parseReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString();
                    if (origins.containsKey(id)) origins.put(id, jar.toAbsolutePath());
                }
            }
        } catch (Exception noModsFolder) {
            // the mods stay where the class path has them
        }
    }

    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    static ModOrigin origin(String id) {
        Path path = getInstance().origins.get(id);
        return new ModOrigin() {
            @Override public Kind getKind() { return path == null ? Kind.UNKNOWN : Kind.PATH; }
            @Override public List<Path> getPaths() { return path == null ? List.of() : List.of(path); }
        };
    }

    /** Host side: the mixin config files the mods name. */
    public List<String> mixinConfigs() {
        return List.copyOf(mixinConfigs);
    }

    /** Host side: the class names of every mixin the mods' mixin configs list (Mixin applies them in the game). */
    public List<String> mixinClasses() {
        List<String> out = new ArrayList<>();
        for (String config : mixinConfigs) {
            try (var reader = new InputStreamReader(FabricLoader.class.getClassLoader().getResourceAsStream(config), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (String side : List.of("mixins", "client"))
                    if (json.has(side)) for (JsonElement name : json.getAsJsonArray(side)) out.add(json.get("package").getAsString() + "." + name.getAsString());
            } catch (Exception e) {
                throw new IllegalStateException("mixin config " + config + " unreadable", e);
            }
        }
        return out;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getGameDir() {
        return gameDir;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            try {
                // Each call builds new instances through the no-argument constructor; Fabric
                // Loader creates each entrypoint once and returns the same objects, and also
                // accepts Class::member references, which Class.forName cannot load.
                out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("entrypoint " + key + " " + name, e);
            }
        }
        return out;
    }
}
