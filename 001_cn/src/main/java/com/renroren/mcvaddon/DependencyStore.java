package com.renroren.mcvaddon;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The media runtime's libraries (javacv, javacpp, FFmpeg and their natives), carried inside the mod under
 * {@code mcv-addon/libraries}: the ones for this platform are copied to the cache; nothing is downloaded.
 */
public final class DependencyStore {
    private DependencyStore() {}

    public static String detectPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        String system = os.contains("win") ? "windows" : os.contains("mac") ? "macosx" : "linux";
        String cpu = arch.equals("aarch64") || arch.equals("arm64") ? "arm64"
                : arch.equals("amd64") || arch.equals("x86_64") ? "x86_64" : arch;
        return system + "-" + cpu;
    }

    public static List<Path> prepare(Path cache, String platform, Consumer<String> progress) throws IOException {
        List<Path> jars = new ArrayList<>();
        for (Path source : bundled("mcv-addon/libraries")) {
            String name = source.getFileName().toString();
            if (!name.endsWith(".jar")) continue;
            boolean forPlatform = name.matches(".*-(linux|windows|macosx|android|ios)-[a-z0-9_]+\\.jar");
            if (forPlatform && !name.endsWith("-" + platform + ".jar")) continue;
            jars.add(copy(source, cache.resolve(name), progress));
        }
        if (jars.stream().noneMatch(jar -> jar.getFileName().toString().endsWith("-" + platform + ".jar")))
            throw new IOException("No media libraries for " + platform);
        return jars;
    }

    /** Native libraries are unpacked under the cache, not the user's home. */
    public static void configureNative(Path cache, String platform) throws IOException {
        Path natives = Files.createDirectories(cache.resolve("native").resolve(platform));
        System.setProperty("org.bytedeco.javacpp.cachedir", natives.toString());
    }

    static Path copy(Path source, Path target, Consumer<String> progress) throws IOException {
        if (Files.isRegularFile(target) && Files.size(target) == Files.size(source)
                && (Files.size(source) > (1 << 20) || Files.mismatch(source, target) == -1L)) return target;
        progress.accept("extracting " + target.getFileName());
        Path partial = target.resolveSibling(target.getFileName() + ".part");
        try (InputStream in = Files.newInputStream(source)) {
            Files.copy(in, partial, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return target;
    }

    /** The files the mod carries in one folder, read from its jar or, in a development run, its class folder. */
    static List<Path> bundled(String folder) throws IOException {
        Path origin;
        try {
            origin = Path.of(DependencyStore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        Path root = origin;
        if (Files.isRegularFile(origin)) {
            FileSystem jar;
            try {
                jar = FileSystems.newFileSystem(java.net.URI.create("jar:" + origin.toUri()), java.util.Map.of());
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                jar = FileSystems.getFileSystem(java.net.URI.create("jar:" + origin.toUri()));
            }
            root = jar.getPath("/");
        }
        Path dir = root.resolve(folder);
        if (!Files.isDirectory(dir)) throw new IOException("The mod carries no " + folder);
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().toList();
        }
    }
}
