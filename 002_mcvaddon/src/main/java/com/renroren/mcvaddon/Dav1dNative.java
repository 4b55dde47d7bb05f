/*
 * Copies a bundled dav1d library for x86-64 Windows or Linux from the classpath into a config
 * directory under the working directory, then loads it. The file is named by the SHA-256 of its
 * bytes and is rewritten through a temporary file when absent or different. AVAILABLE records the
 * outcome once, at class initialisation; the native methods below link only when it is true.
 * Decoders and pictures are passed around as long handles.
 */
package com.renroren.mcvaddon;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Extracts the packaged native decoder to a hash-named file and loads it.
 */
final class Dav1dNative {
    /**
     * Evaluated once when the class initialises; failures give false, never an exception.
     */
    static final boolean AVAILABLE = load();

    private static boolean load() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (!arch.equals("amd64") && !arch.equals("x86_64")) return false;
        String platform = os.contains("win") ? "windows-x86_64"
                : os.contains("linux") ? "linux-x86_64" : "";
        if (platform.isEmpty()) return false;
        String extension = os.contains("win") ? ".dll" : ".so";
        String resource = "daldevel-dav1d" + extension;
        // For example "/mcv-addon/dav1d/linux-x86_64/daldevel-dav1d.so".
        try (InputStream source = Dav1dNative.class.getResourceAsStream("/mcv-addon/dav1d/" + platform + "/" + resource)) {
            if (source == null) return false;
            byte[] bytes = source.readAllBytes();
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            // 文件按内容摘要命名；已有文件内容不符时重写。
            Path dir = Path.of(System.getProperty("user.dir"), "config", "mcv-addon", "native", "daldevel-dav1d", platform);
            Files.createDirectories(dir);
            Path target = dir.resolve(hash + extension);
            // A full byte comparison, not just the file name, decides whether the file is
            // rewritten.
            if (!Files.exists(target) || !MessageDigest.isEqual(Files.readAllBytes(target), bytes)) {
                // The temporary file is created in the target directory and then moved over the
                // target; deleteIfExists removes it when writing or moving failed.
                Path temp = Files.createTempFile(dir, "decoder-", ".tmp");
                try {
                    Files.write(temp, bytes);
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    Files.deleteIfExists(temp);
                }
            }
            // System.load requires an absolute path.
            System.load(target.toAbsolutePath().toString());
            return true;
        } catch (Throwable t) {
            // 优化是可选的；失败时使用原软件解码器。
            System.err.println("[MCV] Optimized AV1 decoder unavailable; using the original software decoder: "
                    + t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Handles are opaque longs; poll returns 0 when no picture is ready, and send returns false
     * when it refuses the data.
     */
    static native long open(int workers);
    static native boolean send(long decoder, ByteBuffer data, int size, long timestamp);
    static native long poll(long decoder);
    static native long[] info(long picture);
    static native ByteBuffer plane(long picture, int plane);
    static native void releasePicture(long picture);
    static native void flush(long decoder);
    static native void close(long decoder);
}
