package com.renroren.mcvaddon;

/** Only the Fabric 26.3 runtime is supported. */
public final class McvRuntimePolicy {
  private McvRuntimePolicy() { }
  public static boolean supported(String loader, String minecraftVersion) {
    // Exact, case-sensitive match. A null loader or version returns false.
    return "fabric".equals(loader) && "26.3".equals(minecraftVersion);
  }
}
