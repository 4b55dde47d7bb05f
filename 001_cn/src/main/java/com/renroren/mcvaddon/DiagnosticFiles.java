/*
 * Collects files from a game instance directory for diagnostics. Relative paths are checked and
 * kept inside the root, and authentication and key files are excluded by name. walk builds an
 * inventory, and info describes each entry of it. transfer streams one file to a sink in chunks of
 * ClientDiagnostics.CHUNK bytes, either as raw bytes or, for known text types, line by line with
 * secret values and private key blocks redacted, while it tracks SHA-256 digests and a byte count.
 * A caller-supplied alive check is polled throughout, and work stops with an
 * InterruptedIOException once it returns false.
 */
package com.renroren.mcvaddon;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.zip.GZIPInputStream;

final class DiagnosticFiles {
  /**
   * Caps the entries walk reports; going past it aborts the whole walk with an IOException rather
   * than returning a partial inventory.
   */
  static final int MAX_ENTRIES = 200_000;
  /**
   * Characters allowed in one text line before the line is replaced by a placeholder and the
   * result is marked truncated.
   */
  static final int MAX_LINE = 64 * 1024;
  /**
   * Hard ceiling of 2 GiB, combined with the caller's maximum through Math.min, on both file size
   * and decoded character count.
   */
  static final long MAX_FILE = 2L * 1024 * 1024 * 1024;
  static final long MAX_AUTOMATIC_FILE = 8L * 1024 * 1024;

  interface Sink { void accept(byte[] bytes) throws Exception; }
  interface Visitor { void accept(Path path, String relative) throws Exception; }
  /**
   * sha256 covers exactly the bytes handed to the sink, and uploadedBytes counts them. changed is
   * true when the size or modification time differs after reading. truncated is true when at least
   * one overlong line was dropped.
   */
  record Result(long originalBytes, long uploadedBytes, String sha256, String originalSha256, boolean sanitized, boolean changed, boolean truncated) {}

  private DiagnosticFiles() {}

  /**
   * Uses forward slashes whatever the platform separator is, so on Windows "config\a.json" becomes
   * "config/a.json", the same form normalize produces.
   */
  static String relative(Path root, Path path) {
    return root.relativize(path).toString().replace(File.separatorChar, '/');
  }

  static String normalize(String raw) throws IOException {
    // A colon anywhere, a leading slash or backslash, any control character, or more than 2048
    // characters rejects the path, so drive letters and absolute paths never get through.
    if (raw == null || raw.isBlank() || raw.length() > 2048 || raw.indexOf('\0') >= 0 || raw.startsWith("/") || raw.startsWith("\\") || raw.contains(":") || raw.indexOf('\n') >= 0 || raw.indexOf('\r') >= 0 || raw.chars().anyMatch(ch -> ch < 32)) throw new IOException("invalid relative game path");
    String path = raw.replace('\\', '/');
    // The -1 limit keeps trailing empty segments, so "a/" and "a//b" fail on a blank part. The
    // endsWith(".") test also rejects "." and "..".
    for (String part : path.split("/", -1)) if (part.isBlank() || part.equals(".") || part.equals("..") || part.endsWith(".") || part.endsWith(" ")) throw new IOException("invalid relative game path");
    return path;
  }

  /**
   * Compares case-insensitively, on the whole path for repository, SSH and launcher folders and on
   * the final name for token, account, key and credential files; for example
   * "config/Access_Token.json" matches the token pattern.
   */
  static boolean sensitive(String relative) {
    String path = relative.replace('\\', '/').toLowerCase(Locale.ROOT);
    String name = path.substring(path.lastIndexOf('/') + 1);
    return path.startsWith(".git/") || path.contains("/.git/") || path.startsWith(".ssh/") || path.contains("/.ssh/") ||
        path.startsWith("pcl/") || path.startsWith(".hmcl/") || path.startsWith("hmcl/") ||
        name.startsWith("credentials.") ||
        name.matches("(?:access|refresh|auth)[_-]?tokens?(?:[_.-].*)?") ||
        name.equals("cookies.txt") || name.equals("cookies.json") || name.equals("session.lock") ||
        name.equals("id_rsa") || name.equals("id_ed25519") || name.endsWith(".p12") ||
        name.endsWith(".pfx") || name.endsWith(".key") || name.endsWith(".pem") ||
        name.equals(".env") || name.startsWith(".env.") || name.matches("(?:launcher[_-]?)?accounts?(?:[_.-].*)?") ||
        name.equals("hmcl_accounts.json") || name.equals("launcher_profiles.json") ||
        name.equals("authentication.json") || name.equals("auth.json");
  }

  /**
   * Checks run in a fixed order: syntax, sensitive name, lexical containment, links on every
   * ancestor, then a regular file whose real path stays under root. That last comparison expects
   * root to already be an absolute real path.
   */
  static Path resolve(Path root, String relative) throws IOException {
    String value = normalize(relative);
    if (sensitive(value)) throw new IOException("authentication/key files are outside diagnostics scope");
    Path path = root.resolve(value).normalize();
    if (!path.startsWith(root)) throw new IOException("outside game directory");
    // Climbs from the file up to, but not including, root, so a link anywhere between them rejects
    // the path even when its target lies inside root.
    for (Path current = path; current != null && !current.equals(root); current = current.getParent()) if (Files.isSymbolicLink(current)) throw new IOException("linked game path not collected");
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || !path.toRealPath().startsWith(root)) throw new IOException("not a regular instance file");
    return path;
  }

  static void walk(Path root, BooleanSupplier alive, Visitor visitor) throws Exception {
    // A one-element array so the anonymous visitor can increment the shared count.
    final int[] counter = new int[] {0};
    Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), 128, new SimpleFileVisitor<>() {
      private FileVisitResult see(Path path) throws IOException {
        if (!alive.getAsBoolean()) throw new InterruptedIOException("diagnostic authorization ended");
        if (++counter[0] > MAX_ENTRIES) throw new IOException("file inventory reached " + MAX_ENTRIES + " entries");
        // Visitor callbacks may throw only IOException, so other visitor exceptions are wrapped
        // rather than lost.
        try { visitor.accept(path, relative(root, path)); } catch (IOException ex) { throw ex; } catch (Exception ex) { throw new IOException(ex); }
        return FileVisitResult.CONTINUE;
      }
      @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes ignored) throws IOException {
        if (dir.equals(root)) return FileVisitResult.CONTINUE;
        // The directory is reported before the skip decision, so sensitive or linked directories
        // still appear in the inventory while their contents do not.
        see(dir);
        String relative = relative(root, dir);
        return sensitive(relative) || Files.isSymbolicLink(dir) || !dir.toRealPath().startsWith(root) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
      }
      @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException { return see(file); }
      // Unreadable entries are still counted and reported, and the walk then carries on.
      @Override public FileVisitResult visitFileFailed(Path file, IOException ex) throws IOException { return see(file); }
    });
  }

  /**
   * Attributes are read without following links. On failure, properties already added stay, and an
   * "error" field gets the exception's simple class name.
   */
  static JsonObject info(Path root, Path path, String relative) {
    JsonObject object = new JsonObject();
    object.addProperty("path", relative);
    try {
      BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      object.addProperty("type", attrs.isSymbolicLink() ? "link" : attrs.isDirectory() ? "directory" : attrs.isRegularFile() ? "file" : "other");
      object.addProperty("bytes", attrs.size());
      object.addProperty("modifiedAt", attrs.lastModifiedTime().toInstant().toString());
      object.addProperty("sensitiveExcluded", sensitive(relative));
      // toRealPath can throw here, which lands in the catch below.
      object.addProperty("contentAvailable", !sensitive(relative) && attrs.isRegularFile() && !attrs.isSymbolicLink() && path.toRealPath().startsWith(root));
    } catch (IOException | RuntimeException e) {
      object.addProperty("error", e.getClass().getSimpleName());
    }
    return object;
  }

  /**
   * .log.gz and .txt.gz count as text; transfer decompresses them before redacting.
   */
  static boolean text(String path) {
    String p = path.toLowerCase(Locale.ROOT);
    return p.endsWith(".json") || p.endsWith(".json5") || p.endsWith(".jsonl") || p.endsWith(".toml") ||
        p.endsWith(".yaml") || p.endsWith(".yml") || p.endsWith(".properties") || p.endsWith(".cfg") ||
        p.endsWith(".conf") || p.endsWith(".ini") || p.endsWith(".log") || p.endsWith(".txt") ||
        p.endsWith(".xml") || p.endsWith(".csv") || p.endsWith(".mcfunction") || p.endsWith(".log.gz") || p.endsWith(".txt.gz");
  }

  /**
   * For example, a 1 MB "logs/latest.log" qualifies, but any file over 8 MiB, any non-text file,
   * and anything under the listed folders or a "/cache/" segment does not.
   */
  static boolean automatic(String relative, long bytes) {
    String path = relative.toLowerCase(Locale.ROOT);
    if (sensitive(path) || bytes > MAX_AUTOMATIC_FILE || !text(path)) return false;
    return !(path.startsWith("config/mcv-addon/updates/") || path.startsWith("config/mcv-addon/libraries/") || path.startsWith("config/mcv-addon/diag-") || path.contains("/cache/") || path.startsWith("saves/") || path.startsWith("screenshots/") || path.startsWith("replay_recordings/") || path.startsWith("xaero/") || path.startsWith("assets/") || path.startsWith("resourcepacks/") || path.startsWith("shaderpacks/") || path.startsWith("server-resource-packs/"));
  }

  /**
   * original forces raw bytes even for text files. maximum bounds both the file size and the bytes
   * sent. redactor runs on every emitted line after the built-in redaction.
   */
  static Result transfer(Path root, String relative, boolean original, long maximum, BooleanSupplier alive, UnaryOperator<String> redactor, Sink sink) throws Exception {
    Path file = resolve(root, relative);
    // The attributes are taken before reading so they can be compared afterwards to set
    // Result.changed.
    BasicFileAttributes before = Files.readAttributes(file, BasicFileAttributes.class);
    if (before.size() > Math.min(MAX_FILE, maximum)) throw new IOException("file exceeds configured diagnostic limit");
    boolean sanitized = !original && text(relative);
    MessageDigest output = MessageDigest.getInstance("SHA-256");
    // input hashes the raw file bytes through DigestInputStream, and output hashes what reaches
    // the sink.
    MessageDigest input = MessageDigest.getInstance("SHA-256");
    final long[] counter = new long[] {0};
    final boolean[] truncated = new boolean[] {false};
    // Redacted text can grow past the file size, so the running output total is checked against
    // maximum again on every chunk.
    Sink writer = bytes -> {
      if (!alive.getAsBoolean()) throw new InterruptedIOException("diagnostic authorization ended");
      if (counter[0] + bytes.length > maximum) throw new IOException("file exceeds configured diagnostic limit");
      // The sink runs before the digest and counter updates, so a chunk the sink rejects is never
      // counted.
      sink.accept(bytes);
      output.update(bytes);
      counter[0] += bytes.length;
    };
    try (InputStream fileIn = Files.newInputStream(file); DigestInputStream digestIn = new DigestInputStream(fileIn, input)) {
      if (!sanitized) {
        byte[] buffer = new byte[ClientDiagnostics.CHUNK];
        // Each chunk is copied so the sink may keep the array while the buffer is reused.
        for (int read; (read = digestIn.read(buffer)) >= 0; ) if (read > 0) writer.accept(Arrays.copyOf(buffer, read));
      } else {
        // Decompression sits after the digest stream, so the input digest covers the compressed
        // bytes.
        FilterInputStream decoded = relative.toLowerCase(Locale.ROOT).endsWith(".gz") ? new GZIPInputStream(digestIn, 8192) : digestIn;
        // Malformed UTF-8 is replaced with U+FFFD instead of failing the transfer.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(64 * 1024);
        // Buffers the encoded text and releases full CHUNK-sized pieces. Each cut backs off UTF-8
        // continuation bytes, so a 3-byte character straddling the boundary moves whole into the
        // next chunk.
        Sink boundedWriter = bytes -> {
          byteBuffer.write(bytes);
          while (byteBuffer.size() >= ClientDiagnostics.CHUNK) {
            byte[] all = byteBuffer.toByteArray();
            int cut = Math.min(all.length, ClientDiagnostics.CHUNK);
            // step back so a UTF-8 sequence is not split across chunks
            while (cut < all.length && (all[cut] & 0xC0) == 0x80) cut--;
            writer.accept(Arrays.copyOf(all, cut));
            // The tail past the cut stays buffered for the next write or for the final flush after
            // the loop.
            byteBuffer.reset(); byteBuffer.write(all, cut, all.length - cut);
          }
        };
        try (Reader reader = new InputStreamReader(decoded, decoder)) {
          StringBuilder line = new StringBuilder();
          boolean longLine = false;
          boolean inKey = false;
          // Indentation of a line such as "password: |" whose value follows on later lines; -1
          // means no such block is open.
          int quotedSecretIndent = -1;
          char[] cache = new char[8192];
          int read;
          long expanded = 0;
          while ((read = reader.read(cache)) >= 0) {
            if (!alive.getAsBoolean()) throw new InterruptedIOException("diagnostic authorization ended");
            expanded += read;
            // Counts decoded characters to bound gzip expansion: with maximum at 8 MiB, decoding
            // stops past about 16.7 million characters.
            if (expanded > Math.min(MAX_FILE, maximum * 2)) throw new IOException("expanded text exceeds diagnostic limit");
            for (int index = 0; index < read; index++) {
              char ch = cache[index];
              // Once a line reaches MAX_LINE characters, the rest up to the next newline is
              // discarded, and a single placeholder line is emitted there.
              if (ch == '\n' || line.length() >= MAX_LINE || longLine) {
                if (ch == '\n') {
                  String emitted = longLine ? "<diagnostic: overlong line omitted>" : redactQuotedValues(line.toString());
                  boolean starts = emitted.matches(".*-----BEGIN .*PRIVATE KEY-----.*");
                  boolean ends = emitted.matches(".*-----END .*PRIVATE KEY-----.*");
                  // Lines after the BEGIN marker are blanked, and so is the END line itself,
                  // because inKey is cleared only after this check.
                  if (starts) { inKey = true; emitted = "<private key redacted>"; }
                  else if (inKey) emitted = "";
                  int currentIndent = 0;
                  while (currentIndent < emitted.length() && Character.isWhitespace(emitted.charAt(currentIndent))) currentIndent++;
                  // Lines indented deeper than the secret key's line are blanked. Blank lines keep
                  // the block open, and the first non-blank line at the same or lower indent ends
                  // it.
                  if (quotedSecretIndent >= 0 && currentIndent > quotedSecretIndent) emitted = "";
                  else if (!emitted.isBlank()) quotedSecretIndent = -1;
                  if (emitted.matches("(?i)\\s*[\\\"']?(?:password|token|access_token|refresh_token|client_secret|api[_-]?key|secret)[\\\"']?\\s*[:=]\\s*[|>]?\\s*")) {
                    quotedSecretIndent = currentIndent;
                    // For example "  token: |" becomes "  token: <redacted>"; a "=" separator also
                    // becomes ": ".
                    emitted = emitted.replaceFirst("[:=].*$", ": <redacted>");
                  }
                  if (ends) inKey = false;
                  emitText((redactor.apply(emitted) + "\n").getBytes(StandardCharsets.UTF_8), boundedWriter);
                  line.setLength(0);
                  longLine = false;
                }
                else if (!longLine) { line.setLength(0); longLine = true; truncated[0] = true; }
              } else line.append(ch);
            }
          }
          // Handles a final line with no trailing newline, emitted without one. An open key or
          // secret block turns it into a placeholder.
          if (!line.isEmpty() || longLine) {
            String emitted = redactor.apply(inKey || quotedSecretIndent >= 0 ? "<private key redacted>" : longLine ? "<diagnostic: overlong line omitted>" : redactQuotedValues(line.toString()));
            emitText(emitted.getBytes(StandardCharsets.UTF_8), boundedWriter);
          }
          // Sends the leftover of fewer than CHUNK bytes held by boundedWriter.
          if (byteBuffer.size() > 0) writer.accept(byteBuffer.toByteArray());
        }
      }
    }
    BasicFileAttributes after = Files.readAttributes(file, BasicFileAttributes.class);
    return new Result(before.size(), counter[0], HexFormat.of().formatHex(output.digest()),
        sanitized ? "not-computed-for-sanitized-stream" : HexFormat.of().formatHex(input.digest()),
        sanitized, before.size() != after.size() || !before.lastModifiedTime().equals(after.lastModifiedTime()), truncated[0]);
  }

  /**
   * Keeps the key and separator and replaces a single- or double-quoted value with a double-quoted
   * placeholder, so `'secret': 'abc'` becomes `'secret': "<redacted>"`; unquoted values are left
   * as they are.
   */
  private static String redactQuotedValues(String line) {
    return line.replaceAll(
        "(?i)((?:\\\"|')?(?:access[-_]?token|refresh[-_]?token|auth[-_]?token|token|password|passwd|api[-_]?key|client[-_]?secret|secret|cookie)(?:\\\"|')?\\s*[:=]\\s*)(\\\"(?:\\\\.|[^\\\"\\\\])*\\\"|'(?:\\\\.|[^'\\\\])*')",
        "$1\\\"<redacted>\\\"");
  }

  /**
   * Splits one line's bytes into pieces of at most CHUNK bytes, each ending on a UTF-8 character
   * boundary.
   */
  private static void emitText(byte[] all, Sink writer) throws Exception {
    int offset = 0;
    while (offset < all.length) {
      int end = Math.min(all.length, offset + ClientDiagnostics.CHUNK);
      // step back so a UTF-8 sequence is not split across chunks
      while (end < all.length && (all[end] & 0xC0) == 0x80) end--;
      writer.accept(Arrays.copyOfRange(all, offset, end));
      offset = end;
    }
  }
}
