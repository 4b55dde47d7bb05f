/*
 * Reads Mod identities and versions from the running Fabric Loader, and every entry point rejects
 * any Loader but fabric. versions maps every Mod id and provided id to its version, adds the Java
 * runtime, and requires minecraft and java to resolve. minecraft and loaderVersion rebuild that
 * map on each call. origins returns a Mod's source files only if they sit directly inside a given
 * directory.
 */
package com.renroren.mcvaddon;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;

final class ManagedModPlatforms {
    /**
     * supported rejects any Minecraft version not in GAMES.
     */
    static final Set<String> LOADERS = Set.of("fabric"), GAMES = Set.of("26.3");
    private ManagedModPlatforms() {}
    static void supported(String loader, String minecraft) throws IOException { fabric(loader); if (!GAMES.contains(minecraft)) throw new IOException("unsupported managed Minecraft version"); }
    private static void fabric(String loader) throws IOException { if (!"fabric".equals(loader)) throw new IOException("unsupported managed Loader"); }
    static Map<String, String> versions(String loader) throws IOException {
        fabric(loader); Map<String, String> installed = new HashMap<>();
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            net.fabricmc.loader.api.metadata.ModMetadata metadata = container.getMetadata();
            String version = metadata.getVersion().getFriendlyString(); put(installed, metadata.getId(), version);
            for (String provided : metadata.getProvides()) put(installed, provided, version);
        }
        runtimeIdentities(installed); return installed;
    }
    /**
     * java is added only when no Mod claims it. A null here, whether missing or from conflicting
     * claims recorded by put, fails the check.
     */
    static void runtimeIdentities(Map<String, String> installed) throws IOException { if (!installed.containsKey("java")) installed.put("java", Runtime.version().toString()); if (installed.get("minecraft") == null || installed.get("java") == null) throw new IOException("Loader runtime identity is ambiguous"); }
    // Conflicting versions for the same ID are recorded as null.
    static void put(Map<String, String> installed, String id, String version) { if (!installed.containsKey(id)) installed.put(id, version); else if (!Objects.equals(installed.get(id), version)) installed.put(id, null); }
    static String minecraft(String loader) throws IOException { return versions(loader).get("minecraft"); }
    static java.nio.file.Path gameDir(String loader) throws IOException { fabric(loader); return FabricLoader.getInstance().getGameDir(); }
    static String loaderVersion(String loader) throws IOException { String version = versions(loader).get("fabricloader"); if (version == null || version.isBlank()) throw new IOException("Fabric Loader version unavailable"); return version; }
    /**
     * Returns an empty set, not a partial one, if any path is on a non-file file system, is a
     * symbolic link, is not a regular file or does not sit directly in the real managedRoot. A
     * missing container or a non-PATH origin also gives an empty set, and toRealPath throws if a
     * path does not exist.
     */
    static Set<java.nio.file.Path> origins(String loader, String modId, java.nio.file.Path managedRoot) throws IOException {
        fabric(loader); var container = FabricLoader.getInstance().getModContainer(modId);
        if (container.isEmpty() || container.get().getOrigin().getKind() != net.fabricmc.loader.api.metadata.ModOrigin.Kind.PATH) return Set.of();
        Set<java.nio.file.Path> result = new LinkedHashSet<>(); java.nio.file.Path root = managedRoot.toRealPath();
        for (java.nio.file.Path path : container.get().getOrigin().getPaths()) {
            java.nio.file.Path normalized = path.toAbsolutePath().normalize();
            if (!"file".equalsIgnoreCase(normalized.getFileSystem().provider().getScheme()) || java.nio.file.Files.isSymbolicLink(normalized)) return Set.of();
            java.nio.file.Path real = normalized.toRealPath();
            if (!root.equals(real.getParent()) || !java.nio.file.Files.isRegularFile(real, LinkOption.NOFOLLOW_LINKS)) return Set.of();
            result.add(real);
        }
        return Set.copyOf(result);
    }
    /**
     * Ordering comes from Fabric's Version.compareTo on the parsed values, so 1.10.0 against 1.9.0
     * returns a positive result.
     */
    static int compare(String loader, String left, String right) throws Exception { fabric(loader); return Version.parse(left).compareTo(Version.parse(right)); }
}
