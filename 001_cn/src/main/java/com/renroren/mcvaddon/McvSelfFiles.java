/*
 * Finds the archives in a directory whose fabric.mod.json declares this Mod's ID at the top level,
 * and fingerprints each one as a Stamp. scan filters directory entries by name and file type and
 * calls version as an identity test. It then calls inspect, which reads the file's attributes
 * before and after reading the version and hashing through McvUpdateInstaller.hash, so a file
 * changed mid-read fails instead of yielding a mixed snapshot. Json is a small validating parser
 * that version uses, and Stamp moves its six fields to and from Properties under a key prefix.
 */
package com.renroren.mcvaddon;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Finds and fingerprints this Mod's own archives by their top-level Fabric ID. */
public final class McvSelfFiles {
  /**
   * Compared exactly against the root "id" string of fabric.mod.json; nested ids never match.
   */
  public static final String ID = "daldevel_client";
  /**
   * 64 MiB upper bound on archive size, enforced both on files on disk and on stored snapshots.
   */
  public static final long MAX_BYTES = 64L * 1024 * 1024;
  private static final int MAX_DIR_ENTRIES = 32 * 1024;
  private static final int MAX_SELF_FILES = 64;
  private static final int MAX_METADATA = 32 * 1024;
  private McvSelfFiles() { }

  /** Snapshot of a self archive's version, digest and file attributes. */
  public record Stamp(String version, String sha256, long size, String key, String modified, String created) {
    /**
     * Writes six keys, each named by prefix plus field; for example, prefix "old." gives
     * "old.version", "old.sha256" and so on.
     */
    public void store(Properties properties, String prefix) { properties.setProperty(prefix + "version", version);
      properties.setProperty(prefix + "sha256", sha256); properties.setProperty(prefix + "size", Long.toString(size));
      properties.setProperty(prefix + "key", key); properties.setProperty(prefix + "modified", modified); properties.setProperty(prefix + "created", created); }
    public static Stamp load(Properties p, String prefix) throws IOException {
      // A missing key fails requireNonNull and a non-numeric size fails parseLong; both are
      // rethrown as IOException by the catch below.
      try { var result = new Stamp(Objects.requireNonNull(p.getProperty(prefix + "version")), Objects.requireNonNull(p.getProperty(prefix + "sha256")),
        Long.parseLong(p.getProperty(prefix + "size")), Objects.requireNonNull(p.getProperty(prefix + "key")), Objects.requireNonNull(p.getProperty(prefix + "modified")),
        Objects.requireNonNull(p.getProperty(prefix + "created")));
        // The digest must be exactly 64 lowercase hex characters, and the size must lie in
        // 1..MAX_BYTES, as with live files.
        if (!result.sha256.matches("[a-f0-9]{64}") || result.size < 1 || result.size > MAX_BYTES) throw new IOException("invalid self file snapshot");
        return result;
      }
      catch (IllegalArgumentException | NullPointerException failure) { throw new IOException("incomplete self file snapshot", failure); }
    }
  }

  /** Builds the JAR file name; rejects versions that are not safe path components. */
  public static String fileName(String version) throws IOException {
    // Must start with a digit, is at most 128 characters, and has no separators or spaces;
    // "1.2.0+build" gives "DaldeVel Client Mod - 26.3 Fabric - 1.2.0+build.jar".
    if (version == null || !version.matches("[0-9][0-9A-Za-z.+_-]{0,127}")) throw new IOException("unsafe self version in filename");
    return "DaldeVel Client Mod - 26.3 Fabric - " + version + ".jar";
  }

  private static BasicFileAttributes attributes(Path path) throws IOException {
    // With NOFOLLOW_LINKS a symbolic link reports as not regular, so links are rejected rather
    // than followed.
    var value = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    if (!value.isRegularFile() || value.size() < 1 || value.size() > MAX_BYTES) throw new IOException("not a bounded regular self archive");
    return value;
  }

  private static boolean same(BasicFileAttributes a, BasicFileAttributes b) {
    // fileKey can be null on some file systems; Objects.equals treats two nulls as equal, so the
    // comparison then rests on size and times.
    return a.size() == b.size() && Objects.equals(a.fileKey(), b.fileKey()) && a.lastModifiedTime().equals(b.lastModifiedTime()) && a.creationTime().equals(b.creationTime());
  }

  /** Reads version and SHA-256, failing if the file's attributes change meanwhile. */
  public static Stamp inspect(Path path) throws IOException {
    // The order is required: the attributes read before and after bracket both content reads, so
    // any change between them is detected.
    var before = attributes(path); String version = version(path); String digest = McvUpdateInstaller.hash(path); var after = attributes(path);
    if (!same(before, after)) throw new IOException("self archive changed while reading");
    // A null fileKey is stored as an empty string, and times are stored in their FileTime string
    // form.
    return new Stamp(version, digest, after.size(), Objects.toString(after.fileKey(), ""), after.lastModifiedTime().toString(), after.creationTime().toString());
  }

  /** Maps each visible regular JAR in the directory that carries this Mod's ID to its stamp. */
  public static Map<Path, Stamp> scan(Path directory) throws IOException {
    var result = new TreeMap<Path, Stamp>(); int entries = 0;
    try (var files = Files.newDirectoryStream(directory)) {
      for (var path : files) {
        // Counts every entry, including skipped ones, so huge directories fail even if they hold
        // no JARs.
        if (++entries > MAX_DIR_ENTRIES) throw new IOException("mods directory entry limit");
        var name = path.getFileName().toString();
        if (!name.endsWith(".jar") || name.startsWith(".") || Files.isHidden(path)
            || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
        // version throws for any archive that is not this Mod's, or that cannot be read, so such
        // files are skipped silently.
        try { version(path); } catch (IOException | RuntimeException ignored) { continue; }  // unrelated Mod
        // Checked before insertion, so 64 self archives are accepted and a 65th throws.
        if (result.size() >= MAX_SELF_FILES) throw new IOException("too many own-ID archives");
        // Keys are absolute normalized paths, and the TreeMap returns them in path order.
        result.put(path.toAbsolutePath().normalize(), inspect(path));
      }
    }
    return result;
  }

  /** Returns the version from {@code fabric.mod.json} when its top-level id is this Mod's. */
  public static String version(Path file) throws IOException {
    // Called only for its checks, so links, non-regular files and out-of-range sizes are refused
    // before the ZIP is opened.
    attributes(file);
    try (var archive = new ZipFile(file.toFile())) {
      ZipEntry entry = null;
      for (var enumeration = archive.entries(); enumeration.hasMoreElements(); ) {
        var candidate = enumeration.nextElement();
        if (!candidate.getName().equals("fabric.mod.json")) continue;    // exact case/path identity
        // A second entry with the same name means the archive is ambiguous, so it is refused
        // rather than trusting either entry.
        if (entry != null) throw new IOException("duplicate Fabric metadata");
        entry = candidate;
      }
      if (entry == null || entry.isDirectory()) throw new IOException("not a Fabric Mod");
      // Reads one byte beyond the limit, so a result of 32769 bytes shows that the entry is
      // oversized.
      byte[] bytes; try (var input = archive.getInputStream(entry)) { bytes = input.readNBytes(MAX_METADATA + 1); }
      if (bytes.length > MAX_METADATA) throw new IOException("oversized Fabric metadata");
      // A fresh decoder reports malformed UTF-8 by throwing CharacterCodingException, an
      // IOException, instead of substituting characters.
      String json = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
      var top = new Json(json).top(); var version = top.get("version");
      if (!ID.equals(top.get("id")) || version == null || version.isBlank() || version.length() > 128)
        throw new IOException("not the sole top-level self identity");
      return version;
    }
  }

  /** Strict JSON parser that keeps only the root {@code id} and {@code version} strings. */
  private static final class Json {
    /**
     * pos is a single cursor shared by all parse methods; each one advances it past what it
     * consumed.
     */
    final String text; int pos; Json(String text) { this.text = text; }
    IOException invalid() { return new IOException("invalid Fabric JSON metadata"); }
    void ws() { while (pos < text.length() && " \r\n\t".indexOf(text.charAt(pos)) >= 0) pos++; }
    char peek() throws IOException { ws(); if (pos == text.length()) throw invalid(); return text.charAt(pos); }
    void take(char expected) throws IOException { if (peek() != expected) throw invalid(); pos++; }
    /**
     * Consumes the marker only when it is next, letting callers test for a closing bracket.
     */
    boolean end(char marker) throws IOException { if (peek() != marker) return false; pos++; return true; }

    String string() throws IOException {
      take('"'); var result = new StringBuilder();
      while (pos < text.length()) {
        char c = text.charAt(pos++);
        if (c == '"') return result.toString();
        // Raw control characters are invalid inside JSON strings and must be escaped.
        if (c < 0x20) throw invalid();
        if (c != '\\') { result.append(c); continue; }
        if (pos == text.length()) throw invalid(); char escaped = text.charAt(pos++);
        switch (escaped) {
          case '"' -> result.append('"'); case '\\' -> result.append('\\'); case '/' -> result.append('/');
          case 'b' -> result.append('\b'); case 'f' -> result.append('\f'); case 'n' -> result.append('\n');
          case 'r' -> result.append('\r'); case 't' -> result.append('\t');
          case 'u' -> { if (pos + 4 > text.length()) throw invalid();
            try { result.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); }
            catch (NumberFormatException failed) { throw invalid(); } pos += 4; }
          default -> throw invalid();
        }
      }
      // Reached only when the text ends before a closing quote.
      throw invalid();
    }

    Map<String, String> top() throws IOException {
      var result = object(0); ws();
      // Anything but whitespace after the root object is rejected.
      if (pos != text.length()) throw invalid();
      return result;
    }

    Map<String, String> object(int depth) throws IOException {
      take('{'); var result = new HashMap<String, String>(); var seen = new HashSet<String>();
      if (end('}')) return result;
      for (;;) {
        // Duplicate keys are rejected at every nesting level, so "id" cannot be given twice with
        // different values.
        var key = string(); if (!seen.add(key)) throw invalid(); take(':');
        // Only root-level id and version are kept, and both must be strings; a numeric id makes
        // string() throw.
        if (depth == 0 && (key.equals("id") || key.equals("version"))) result.put(key, string());
        else value(depth + 1);
        if (end('}')) return result; take(',');
      }
    }

    void value(int depth) throws IOException {
      // Caps nesting at 64 so that deeply nested metadata cannot exhaust the stack.
      if (depth > 64) throw invalid();
      char first = peek();
      if (first == '"') { string(); return; } if (first == '{') { object(depth); return; }
      if (first == '[') { pos++; if (end(']')) return; for (;;) { value(depth + 1); if (end(']')) return; take(','); } }
      // Any other value is a bare token running up to the next delimiter or whitespace.
      int start = pos; while (pos < text.length() && ",]} \r\n\t".indexOf(text.charAt(pos)) < 0) pos++;
      var token = text.substring(start, pos);
      // Accepts literals and JSON numbers, such as "-0.5e+3"; "01", "+1" and ".5" fail the
      // pattern.
      if (Set.of("null", "true", "false").contains(token)
          || token.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) return;
      throw invalid();
    }
  }
}
