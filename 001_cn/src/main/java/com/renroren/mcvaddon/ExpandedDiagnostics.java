package com.renroren.mcvaddon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The expanded (scope 2) part of a consented diagnostic: an inventory of the game directory, then each file the
 * server names in a {@code diagnostic_file_request}, through {@link DiagnosticFiles}' safe paths and redaction.
 */
final class ExpandedDiagnostics {
    interface Channel {
        boolean alive();

        String clean(String value);

        void send(JsonObject record) throws Exception;
    }

    static final int MAX_QUEUED = 64;
    private final Path root;
    private final Channel channel;
    private final LinkedBlockingQueue<JsonObject> requests = new LinkedBlockingQueue<>(MAX_QUEUED);
    private volatile boolean closed;
    private Thread worker;

    ExpandedDiagnostics(Path root, Channel channel) {
        this.root = root;
        this.channel = channel;
    }

    /** Queues a file request; the worker answers it (the caller is the game thread). */
    void request(JsonObject request) {
        if (!closed) requests.offer(request.deepCopy());
    }

    synchronized void start() {
        if (worker == null && !closed) worker = Thread.ofVirtual().name("mcv-expanded-diagnostics").start(this::run);
    }

    synchronized void close() {
        closed = true;
        requests.clear();
        if (worker != null) worker.interrupt();
    }

    private boolean alive() {
        return !closed && channel.alive();
    }

    private void run() {
        try {
            inventory();
            while (alive()) {
                JsonObject request = requests.poll(1, TimeUnit.SECONDS);
                if (request != null) answer(request);
            }
        } catch (Exception ended) {
            // the session ended, or the server refused an upload
        }
    }

    private void inventory() throws Exception {
        JsonArray files = new JsonArray();
        DiagnosticFiles.walk(root, this::alive, (path, relative) -> files.add(DiagnosticFiles.info(root, path, relative)));
        sendText("inventory", "inventory.json", files.toString());
    }

    private void answer(JsonObject request) throws Exception {
        JsonArray named = request.has("paths") && request.get("paths").isJsonArray()
                ? request.getAsJsonArray("paths") : new JsonArray();
        for (JsonElement element : named.asList().subList(0, Math.min(named.size(), MAX_QUEUED))) {
            String relative = channel.clean(element.isJsonPrimitive() ? element.getAsString() : "");
            JsonObject result = new JsonObject();
            result.addProperty("path", relative);
            try {
                String path = DiagnosticFiles.normalize(element.getAsString());
                long total = Files.size(DiagnosticFiles.resolve(root, path));
                long[] offset = {0L};
                DiagnosticFiles.Result sent = DiagnosticFiles.transfer(root, path, false, DiagnosticFiles.MAX_FILE,
                        this::alive, channel::clean, bytes -> {
                            channel.send(ClientDiagnostics.record("file", relative, offset[0], total, bytes));
                            offset[0] += bytes.length;
                        });
                result.addProperty("status", "sent");
                result.addProperty("originalBytes", sent.originalBytes());
                result.addProperty("uploadedBytes", sent.uploadedBytes());
                result.addProperty("sha256", sent.sha256());
                result.addProperty("originalSha256", sent.originalSha256());
                result.addProperty("sanitized", sent.sanitized());
                result.addProperty("changed", sent.changed());
                result.addProperty("truncated", sent.truncated());
            } catch (InterruptedIOException | InterruptedException ended) {
                throw ended;
            } catch (Exception refused) {
                result.addProperty("status", "refused");
                result.addProperty("error", channel.clean(refused.getMessage() == null
                        ? refused.getClass().getSimpleName() : refused.getMessage()));
            }
            sendText("file-result", relative, result.toString());
        }
    }

    private void sendText(String category, String name, String text) throws Exception {
        byte[] bytes = channel.clean(text).getBytes(StandardCharsets.UTF_8);
        for (int offset = 0; offset < bytes.length; ) {
            int end = ClientDiagnostics.chunkEnd(bytes, offset, ClientDiagnostics.CHUNK);
            channel.send(ClientDiagnostics.record(category, name, offset, bytes.length, Arrays.copyOfRange(bytes, offset, end)));
            offset = end;
        }
    }
}
