/*
 * Starts a one-time background bootstrap and, once it succeeds, publishes a name-keyed table of
 * the engine's public static methods. The bootstrap prepares native dependencies, extracts the
 * runtime jar into the cache directory and loads the engine class through a child-first loader.
 * Each public wrapper goes through call(). A missing table or a missing name yields null, which
 * the wrappers turn into false, 0.0, an empty array or nothing. Listeners set before startup are
 * kept in fields and handed to the engine after it loads. Each progress step updates status and a
 * JSON file in the cache.
 */
package com.renroren.mcvaddon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Addon-side facade.  It loads the media runtime in a child class loader and forwards every call to it
 * reflectively; until the runtime is ready, calls are no-ops.
 */
public final class MediaBridge {
    private static final Logger LOG = LoggerFactory.getLogger("MCV-Addon-Bootstrap");
    /**
     * Stays empty until the API check passes, then is replaced in a single write by an immutable
     * copy, so readers see either nothing or the whole verified table. Keys are bare method names,
     * so overloads collapse to one entry, in whatever order getMethods returned them.
     */
    private static volatile Map<String, Method> methods = Map.of();
    /**
     * Defaults to a no-op so the engine receives a listener at startup even if setReadyListener
     * was never called.
     */
    private static volatile java.util.function.BiConsumer<String, String> readyListener = (id, hash) -> {};
    private static volatile java.util.function.BiConsumer<String, String> visualReadyListener = (id, hash) -> {};
    /**
     * Set by the first begin call and never cleared, so a second begin is ignored even after a
     * failed start.
     */
    private static volatile CompletableFuture<Void> startup;
    private static volatile String status = "not_started";
    /**
     * Assigned only after the API check; the catch block compares against it so an already
     * published loader is not closed.
     */
    private static RuntimeLoader runtimeLoader;

    private MediaBridge() {}

    /**
     * Becomes true as soon as the table is published, which happens before the listeners are
     * registered and before onReady runs.
     */
    public static boolean isRuntimeReady() { return !methods.isEmpty(); }

    /**
     * submitDirect is not among the required names, so a runtime may lack it; the submitDirect
     * wrapper is then a silent no-op.
     */
    public static boolean supportsDirectSubmit() { return methods.containsKey("submitDirect"); }

    public static String status() { return status; }

    public static synchronized void begin(String loader, Path cache, Runnable onReady) {
        begin(loader, detectMinecraftVersion(), cache, onReady);
    }

    /**
     * The synchronized null check makes the first caller win; later calls with another loader or
     * cache do nothing. A null or blank version falls back to detection. The method returns at
     * once, and onReady runs on the bootstrap virtual thread, not the caller's.
     */
    public static synchronized void begin(String loader, String minecraftVersion, Path cache, Runnable onReady) {
        if (startup != null) return;
        String mc = minecraftVersion == null || minecraftVersion.isBlank() ? detectMinecraftVersion() : minecraftVersion.trim();
        // Dependencies and the native setup come before the runtime jar and the loader; forName
        // with initialize=true then runs the engine's static initializers, so a failure there also
        // lands in the catch below.
        startup = CompletableFuture.runAsync(() -> {
            RuntimeLoader child = null;
            try {
                String platform = DependencyStore.detectPlatform();
                Files.createDirectories(cache);
                progress(cache, "preparing " + loader + " / mc=" + mc + " / " + platform);
                List<Path> deps = DependencyStore.prepare(cache, platform, message -> progress(cache, message));
                DependencyStore.configureNative(cache, platform);
                Path core = extractRuntime(loader, mc, cache);
                // The core jar is first in the URL list, so when a class exists in both it and a
                // dependency jar, the child's findClass uses the core copy.
                List<URL> urls = new ArrayList<>();
                urls.add(core.toUri().toURL());
                for (Path dep : deps) urls.add(dep.toUri().toURL());
                // The parent is this class's loader, so names the child does not own, such as the
                // Gson types passed to the engine, resolve to the same Class objects on both
                // sides.
                child = new RuntimeLoader(urls.toArray(URL[]::new), MediaBridge.class.getClassLoader());
                Class<?> engine = Class.forName("com.renroren.mcvaddon.MediaEngine", true, child);
                Map<String, Method> found = new HashMap<>();
                // getMethods returns only public methods, inherited ones included; instance
                // methods are skipped because every call passes a null receiver.
                for (Method method : engine.getMethods()) {
                    if (java.lang.reflect.Modifier.isStatic(method.getModifiers())) found.put(method.getName(), method);
                }
                // A missing required name fails startup before anything is published;
                // mediaDiagnostics, playbackStats and submitDirect are optional, and their
                // wrappers fall back to defaults.
                for (String required : List.of("submit", "acceptSync", "ownsVanillaMap", "ownsVanillaFrame", "shutdown",
                        "setReadyListener", "setVisualReadyListener", "ackReady", "ackVisualReady", "bufferedSeconds",
                        "bufferedToEnd", "durationSeconds", "hasActiveVideoPlayback", "removeMedia",
                        "acceptPlacementPreview", "removePlacementPreview")) {
                    if (!found.containsKey(required)) throw new IOException("Incomplete runtime API: " + required);
                }
                // Publication happens before listener registration and onReady, so an exception in
                // either is logged as a startup failure while the runtime stays published.
                runtimeLoader = child;
                methods = Map.copyOf(found);
                // Hands over the listener stored so far; setReadyListener calls made before
                // publication only updated the field.
                found.get("setReadyListener").invoke(null, readyListener);
                found.get("setVisualReadyListener").invoke(null, visualReadyListener);
                progress(cache, "ready " + loader + " / mc=" + mc + " / " + platform);
                onReady.run();
            } catch (Throwable error) {
                // Closes the child loader only if it was never published, releasing its jars
                // without breaking a published runtime.
                if (child != null && runtimeLoader != child) try { child.close(); } catch (IOException ignored) {}
                // Unwraps InvocationTargetException so the status file and the log show the
                // engine's own exception rather than the reflection wrapper.
                Throwable root = error instanceof InvocationTargetException && error.getCause() != null
                        ? error.getCause() : error;
                progress(cache, "failed " + root.getClass().getSimpleName() + ": " + root.getMessage());
                // Failure is only logged; withholding the handshake leaves vanilla rendering in place.
                LOG.error("[MCV-Addon] Dependency/runtime startup failed; addon handshake withheld, vanilla rendering retained", root);
            }
        }, Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("mcv-runtime-bootstrap-", 0).factory()));
    }

    /**
     * Tries the game's SharedConstants version name first, then the Fabric loader's record for the
     * "minecraft" mod, and returns "unknown" if neither works. All lookups are reflective and
     * every failure is swallowed, so detection never stops startup.
     */
    private static String detectMinecraftVersion() {
        try {
            Class<?> constants = Class.forName("net.minecraft.SharedConstants");
            Object version = constants.getMethod("getCurrentVersion").invoke(null);
            Object name = version.getClass().getMethod("name").invoke(version);
            if (name != null && !name.toString().isBlank()) return name.toString().trim();
        } catch (Throwable ignored) {
            // Fall back to Fabric's loader metadata.
        }
        try {
            Class<?> fabric = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = fabric.getMethod("getInstance").invoke(null);
            Object optional = fabric.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
            // getModContainer returns an Optional; orElse(null) unwraps it reflectively, so no
            // Fabric types are needed at compile time.
            Object container = optional.getClass().getMethod("orElse", Object.class).invoke(optional, (Object) null);
            if (container == null) return "unknown";
            Object metadata = container.getClass().getMethod("getMetadata").invoke(container);
            Object version = metadata.getClass().getMethod("getVersion").invoke(metadata);
            Object value = version.getClass().getMethod("getFriendlyString").invoke(version);
            return value == null ? "unknown" : value.toString().trim();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Reads Implementation-Version from the package's manifest and returns "dev" when it is
     * missing or blank.
     */
    private static String addonVersion() {
        try {
            String implementationVersion = MediaBridge.class.getPackage().getImplementationVersion();
            return implementationVersion == null || implementationVersion.isBlank() ? "dev" : implementationVersion.trim();
        } catch (Throwable ignored) {
            return "dev";
        }
    }

    /**
     * status is updated before logging and the file write, so status() reflects the step even when
     * the write fails. Write errors are dropped. The file is overwritten each time and holds only
     * the latest message and a millisecond timestamp.
     */
    private static void progress(Path cache, String message) {
        status = message;
        LOG.info("[MCV-Addon] {}", message);
        try {
            JsonObject state = new JsonObject();
            state.addProperty("version", addonVersion());
            state.addProperty("status", message);
            state.addProperty("updated", System.currentTimeMillis());
            Files.writeString(cache.resolve("runtime-status.json"), state.toString());
        } catch (IOException ignored) {
        }
    }

    private static Path extractRuntime(String loader, String minecraftVersion, Path cache) throws IOException {
        return FabricRuntimeArtifact.extract(loader, minecraftVersion, cache);
    }

    /** Child-first loader for the runtime classes and the bytedeco classes and resources. */
    public static final class RuntimeLoader extends URLClassLoader {
        public RuntimeLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Names the child does not own use normal parent-first loading. Owned names skip the
            // parent entirely, and the per-name lock plus findLoadedClass keep two threads from
            // defining the same class twice.
            if (!own(name)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> result = findLoadedClass(name);
                if (result == null) result = findClass(name);
                if (resolve) resolveClass(result);
                return result;
            }
        }

        /**
         * Owns every org.bytedeco class plus four runtime classes and their nested classes. For
         * example, "com.renroren.mcvaddon.MediaEngine$Task" matches and
         * "com.renroren.mcvaddon.MediaEngineX" does not. MediaBridge itself goes to the parent, so
         * both sides share one bridge.
         */
        private static boolean own(String name) {
            if (name.startsWith("org.bytedeco.")) return true;
            for (String prefix : List.of("MediaEngine", "VideoPrebuffer", "RollingVideoBuffer", "UrlPlaybackOptions")) {
                if (name.equals("com.renroren.mcvaddon." + prefix)
                        || name.startsWith("com.renroren.mcvaddon." + prefix + "$")) return true;
            }
            return false;
        }

        /**
         * For bytedeco resources the child's jars win, and the parent is asked only when the child
         * has no copy.
         */
        @Override public URL getResource(String name) {
            if (name.startsWith("org/bytedeco/")) {
                URL local = findResource(name);
                if (local != null) return local;
            }
            return super.getResource(name);
        }

        @Override public java.util.Enumeration<URL> getResources(String name) throws IOException {
            // For bytedeco resources only the child's copies are listed, with no parent results
            // appended.
            if (name.startsWith("org/bytedeco/")) return findResources(name);
            return super.getResources(name);
        }
    }

    /**
     * A missing name returns null without logging. Exceptions thrown inside the engine arrive
     * wrapped in InvocationTargetException; they are logged with their cause and also become null.
     */
    private static Object call(String name, Object... args) {
        Method method = methods.get(name);
        if (method == null) return null;
        try { return method.invoke(null, args); }
        catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            LOG.error("[MCV-Addon] runtime call failed: " + name, cause);
            return null;
        }
    }

    /**
     * The field is stored first so a later startup hands this listener over; if the runtime is
     * already loaded, the listener is also forwarded now.
     */
    public static void setReadyListener(java.util.function.BiConsumer<String, String> listener) {
        readyListener = listener; call("setReadyListener", listener);
    }

    public static void setVisualReadyListener(java.util.function.BiConsumer<String, String> listener) {
        visualReadyListener = listener; call("setVisualReadyListener", listener);
    }
    public static void ackReady(String id, String hash) { call("ackReady", id, hash); }
    public static void ackVisualReady(String id, String hash) { call("ackVisualReady", id, hash); }
    /**
     * A null result (not ready, or a failed call) reads as 0.0; any Number is widened to double.
     */
    public static double bufferedSeconds(String id, String hash) {
        Object value = call("bufferedSeconds", id, hash);
        return value instanceof Number number ? number.doubleValue() : 0.0;
    }
    /**
     * Only Boolean.TRUE counts, so an unready runtime or a failed call gives false.
     */
    public static boolean bufferedToEnd(String id, String hash) { return Boolean.TRUE.equals(call("bufferedToEnd", id, hash)); }
    public static double durationSeconds(String id, String hash) {
        Object value = call("durationSeconds", id, hash);
        return value instanceof Number number ? number.doubleValue() : 0.0;
    }

    public static boolean hasActiveVideoPlayback() {
        return Boolean.TRUE.equals(call("hasActiveVideoPlayback"));
    }

    /**
     * mediaDiagnostics is optional, so a runtime without it, or a non-array result, yields a new
     * empty array.
     */
    public static JsonArray mediaDiagnostics(long now) {
        Object value = call("mediaDiagnostics", now);
        return value instanceof JsonArray array ? array : new JsonArray();
    }

    public static JsonArray playbackStats(long now) {
        Object value = call("playbackStats", now);
        return value instanceof JsonArray array ? array : new JsonArray();
    }

    public static void acceptSync(JsonObject sync) { call("acceptSync", sync); }
    public static void removeMedia(JsonObject sync) { call("removeMedia", sync); }
    public static void acceptPlacementPreview(JsonObject state) { call("acceptPlacementPreview", state); }
    public static void removePlacementPreview(JsonObject state) { call("removePlacementPreview", state); }
    public static void shutdown() { call("shutdown"); }
    public static void submit(Object block, Object frame) { call("submit", block, frame); }
    public static void submitDirect(Object block, Object frame) { call("submitDirect", block, frame); }
    public static boolean ownsVanillaMap(int mapId) { return Boolean.TRUE.equals(call("ownsVanillaMap", mapId)); }
    public static boolean ownsVanillaFrame(double x, double y, double z, String facing) {
        return Boolean.TRUE.equals(call("ownsVanillaFrame", x, y, z, facing));
    }

    /** Rejects URLs that are too long, contain control characters, are not HTTP(S), lack a host or carry user info. */
    public static void validateNetworkUrl(String text) {
        if (text == null || text.length() > 8192 || text.chars().anyMatch(character -> character < 32 || character == 127))
            throw new IllegalArgumentException("Invalid online URL");
        URI uri = URI.create(text);
        if ((!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null || uri.getRawUserInfo() != null)
            throw new IllegalArgumentException("Online media requires HTTP(S) without credentials");
    }
}
