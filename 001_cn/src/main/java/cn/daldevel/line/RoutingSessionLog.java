/*
 * Keeps a JSON-lines event log for the current session in a given root directory, with all file
 * work done in order on one daemon thread. The first write takes a non-blocking lock on a sibling
 * lock file. It then deletes an earlier log only if that log carries the owner marker, and creates
 * a fresh file with a header line. Any I/O error sets failed and silences the log for good. close
 * drains queued writes, deletes its own log and releases the lock.
 */
package cn.daldevel.line;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class RoutingSessionLog implements AutoCloseable {
    private static final Gson JSON = new Gson();
    /**
     * The header written in write begins with this text, so removeOwned deletes only files that
     * this class created.
     */
    private static final String OWNER = "\"component\":\"meowline-session\"";
    private final Path file;
    private final Path lockFile;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MeowLine-Session-Log");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean closed = new AtomicBoolean();
    private FileChannel lockChannel;
    private FileLock lock;
    private BufferedWriter output;
    /**
     * Set once any write step fails and never reset, so all later events are dropped.
     */
    private boolean failed;

    RoutingSessionLog(Path root) {
        this.file = root.resolve("meowline-session.jsonl");
        this.lockFile = root.resolve("meowline-session.lock");
    }

    Path path() {
        return file;
    }

    /**
     * Runs on the writer thread and releases the lock right after, so a later write must acquire
     * it again.
     */
    void cleanPrevious() {
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return;
        submit(() -> {
            synchronized (this) {
                if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return;
                try {
                    if (acquire()) {
                        removeOwned();
                        release();
                    }
                } catch (IOException | RuntimeException ignored) {
                    release();
                }
            }
        });
    }

    /**
     * fields are added after time and event and can overwrite them; the JSON is built here, so
     * later changes to the map do not reach the log.
     */
    void event(String type, Map<String, ?> fields) {
        if (closed.get()) return;
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("time", Instant.now().toString());
        event.put("event", type);
        event.putAll(fields);
        String json = JSON.toJson(event);
        submit(() -> write(json));
    }

    /**
     * Tasks offered after close, or rejected by the shut-down executor, are dropped silently.
     */
    private void submit(Runnable action) {
        if (closed.get()) return;
        try {
            writer.execute(action);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * CREATE_NEW fails if the file reappeared after removeOwned, which marks the log failed;
     * flushing after each line leaves only whole lines on disk.
     */
    private synchronized void write(String json) {
        if (closed.get() || failed) return;
        try {
            if (output == null) {
                if (!acquire()) { failed = true; return; }
                if (!removeOwned()) {
                    failed = true;
                    release();
                    return;
                }
                output = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                output.write("{\"component\":\"meowline-session\",\"schema\":1,\"version\":\"1.1.19\"}\n");
            }
            output.write(json);
            output.newLine();
            output.flush();
        } catch (IOException | RuntimeException ignored) {
            failed = true;
            release();
        }
    }

    /**
     * tryLock gives null when another process holds the lock, and OverlappingFileLockException
     * means this JVM already holds it through another channel; in both cases the channel is closed
     * and false is returned.
     */
    private boolean acquire() throws IOException {
        if (lock != null) return true;
        Files.createDirectories(file.getParent());
        if (Files.isSymbolicLink(lockFile) || Files.isSymbolicLink(file)) return false;
        lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        try {
            lock = lockChannel.tryLock();
        } catch (OverlappingFileLockException ignored) {
            lock = null;
        }
        if (lock != null) return true;
        lockChannel.close();
        lockChannel = null;
        return false;
    }

    /**
     * A missing file counts as removed. A file that is not regular, is empty, or lacks the marker
     * in its first read of up to 256 chars is kept, and false is returned.
     */
    private boolean removeOwned() throws IOException {
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return true;
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return false;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            char[] prefix = new char[256];
            int count = reader.read(prefix);
            if (count < 0 || !new String(prefix, 0, count).contains(OWNER)) return false;
        }
        Files.delete(file);
        return true;
    }

    /**
     * Each resource is nulled even when closing it throws, so a second call does nothing.
     */
    private synchronized void release() {
        if (output != null) {
            try { output.close(); } catch (IOException ignored) {} finally { output = null; }
        }
        if (lock != null) {
            try { lock.release(); } catch (IOException ignored) {} finally { lock = null; }
        }
        if (lockChannel != null) {
            try { lockChannel.close(); } catch (IOException ignored) {} finally { lockChannel = null; }
        }
    }

    /**
     * An empty task waits until everything queued before it has run, for up to 5 seconds; a
     * timeout throws.
     */
    void flush() throws Exception {
        if (!closed.get()) writer.submit(() -> {}).get(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // Only the first close acts. Queued writes may still run during the 2 second wait, and the
        // log is deleted only while this instance holds the lock.
        if (!closed.compareAndSet(false, true)) return;
        writer.shutdown();
        try { writer.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (lock != null) {
                if (output != null) {
                    try { output.close(); } catch (IOException ignored) {} finally { output = null; }
                }
                try { removeOwned(); } catch (IOException | RuntimeException ignored) {}
            }
            release();
        }
    }
}
