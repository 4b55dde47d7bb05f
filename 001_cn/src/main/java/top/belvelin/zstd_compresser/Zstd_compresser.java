/*
 * Checks at startup whether the native ZSTD library works by round-tripping four bytes, then loads
 * the YAML config. It also raises the mod's log level to DEBUG when the config asks for it.
 */
package top.belvelin.zstd_compresser;

import com.github.luben.zstd.Zstd;

import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Zstd_compresser {
    public static final String MOD_ID = "zstd_compresser";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * This stays false if the probe throws or returns different bytes; volatile makes the result
     * visible to network threads.
     */
    public static volatile boolean nativeAvailable;

    public static void init() {
        try {
            byte[] sample = {1, 2, 3, 4};
            byte[] compressed = Zstd.compress(sample);
            byte[] decompressed = Zstd.decompress(compressed, sample.length);
            nativeAvailable = Arrays.equals(sample, decompressed);
        } catch (Throwable failure) {
            LOGGER.warn("ZSTD native unavailable; ordinary server connections remain enabled: {}",
                    failure.toString());
        }
        // The config loads whether or not the native probe succeeded.
        ZstdConfig.load(Paths.get("config", "zstd_compresser.yml"));
        if (ZstdConfig.INSTANCE.debug)
            Configurator.setLevel(MOD_ID, Level.DEBUG);
    }
}
