// Stand-in for Minecraft's Language: en_us translations merged from every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // Only directories on the class path are read, so translations inside jars are
                // skipped, unlike the game's resource packs.
                if (!"file".equals(root.getProtocol())) continue;
                java.nio.file.Path dir = java.nio.file.Path.of(root.toURI());
                try (var files = java.nio.file.Files.list(dir)) {
                    for (java.nio.file.Path ns : files.toList()) {
                        java.nio.file.Path lang = ns.resolve("lang/en_us.json");
                        if (java.nio.file.Files.isRegularFile(lang)) read(lang.toUri().toURL());
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void read(URL url) throws Exception {
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
        }
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
