package com.renroren.mcvaddon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/** Atomic 0–100% client volume slider in {@code config/mcv-addon/audio.properties}. 25% is 1x and 100% is 4x. */
public final class McvAudioSettings {
  private static final Path FILE = Path.of(System.getProperty("user.dir"),
      "config", "mcv-addon", "audio.properties");
  /**
   * Initialised once at class load. A file still on an old schema is rewritten here during class
   * initialisation.
   */
  private static volatile double volume = load();
  private McvAudioSettings() { }
  public static double volume() { return volume; }
  /** @param value fraction of quadruple gain; non-finite values yield the fallback. */
  private static double clamp(double value, double fallback) {
    // Out-of-range values clamp to 0..1, e.g. 1.7 becomes 1 and -2 becomes 0. NaN and infinities
    // take the fallback instead.
    return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : fallback;
  }

  /** PCM gain: 1x at 25%, 4x at 100%, never below 0.01 unless exactly 0 when muted. */
  public static double pcmGain() {
    // Example: volume 0.5 gives 2x. Volume 0.001 would give 0.004, so it is raised to the 0.01
    // floor.
    return volume == 0.0d ? 0.0d : Math.max(0.01d, volume * 4.0d);
  }
  private static double load() {
    try (var in = Files.newBufferedReader(FILE)) {
      var p = new Properties();
      p.load(in);
      int schema = Integer.parseInt(p.getProperty("schema", "1"));
      // Each schema's default converts to the same stored 0.25, which is 1x gain.
      double raw = Double.parseDouble(p.getProperty("volume", schema < 2 ? "1" : schema < 3 ? "0.5" : "0.25"));
      // Older values are clamped in their own scale before rescaling. A schema-1 value of 1
      // becomes 0.25, and a schema-2 value of 0.5 also becomes 0.25.
      double out = schema < 2 ? clamp(raw, 1) / 4 : schema < 3 ? clamp(raw, 0.5) / 2 : clamp(raw, .25);
      // migrate values stored under older schemas
      if (schema < 3) save(out);
      return out;
    } catch (IOException | IllegalArgumentException ignored) { return 0.25d; }
  }
  /**
   * Synchronized so concurrent calls write the file one at a time. The new value takes effect in
   * memory even if saving fails.
   */
  public static synchronized void setVolume(double value) { volume = clamp(value, .25); save(volume); }
  private static void save(double value) {
    Path temp = null;
    try {
      Files.createDirectories(FILE.getParent());
      // The temp file sits in the target directory, so the move stays on one file system.
      temp = Files.createTempFile(FILE.getParent(), "volume-", ".tmp");
      Files.writeString(temp, "# MCV slider: 0.25 = original gain, 1.0 = quadruple gain; 0 mutes\nschema=3\nvolume=" + value + "\n");
      Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException failure) {
      // Only the exception class name is printed, not its message.
      System.err.println("[MCV] Could not save personal audio volume: " + failure.getClass().getSimpleName());
    } finally { try { if (temp != null) Files.deleteIfExists(temp); } catch (IOException ignored) { } }
  }
  /** Silences the channel when muted; otherwise full volume, as the slider itself is applied in PCM. */
  public static float channelVolume(double channelBalance, double sourceBalance) {
    // Any non-zero volume returns 1 because the slider's gain is applied through pcmGain.
    return volume == 0.0d ? 0.0f : 1.0f;
  }
}
