package top.belvelin.zstd_compresser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

// config/zstd_compresser.yml; written with the defaults when missing.
public final class ZstdConfig {
    public static volatile ZstdConfig INSTANCE = new ZstdConfig();
    // The traffic HUD switch, flipped by the toggle key.
    public static volatile boolean hudEnabledRuntime;

    public boolean debug;

    public static void load(Path file) {
        ZstdConfig config = new ZstdConfig();
        try {
            if (Files.notExists(file)) {
                if (file.getParent() != null) Files.createDirectories(file.getParent());
                Files.writeString(file, "# Log the zstd negotiation and transport at DEBUG level\ndebug: false\n", StandardCharsets.UTF_8);
            } else {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    Object root = new Yaml().load(reader);
                    if (root instanceof Map<?, ?> map) config.debug = Boolean.TRUE.equals(map.get("debug"));
                }
            }
        } catch (IOException | RuntimeException e) {
            Zstd_compresser.LOGGER.warn("Could not read {}; using defaults: {}", file, e.toString());
        }
        INSTANCE = config;
    }
}
