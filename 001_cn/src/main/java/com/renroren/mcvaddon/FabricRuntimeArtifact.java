package com.renroren.mcvaddon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The media runtime (MediaEngine and the classes that pass bytedeco types), built from 002_mcvaddon into its own
 * jar that the mod carries under {@code mcv-addon/runtime}; it is copied to the cache for the child class loader.
 */
public final class FabricRuntimeArtifact {
    private FabricRuntimeArtifact() {}

    public static Path extract(String loader, String minecraftVersion, Path cache) throws IOException {
        if (!"fabric".equals(loader)) throw new IOException("No media runtime for loader " + loader);
        List<Path> jars = DependencyStore.bundled("mcv-addon/runtime").stream()
                .filter(path -> path.getFileName().toString().endsWith(".jar")).toList();
        if (jars.size() != 1) throw new IOException("Expected one media runtime jar, found " + jars.size());
        Path dir = Files.createDirectories(cache.resolve("runtime"));
        return DependencyStore.copy(jars.getFirst(), dir.resolve("mcv-runtime-fabric-" + minecraftVersion + ".jar"),
                message -> {});
    }
}
