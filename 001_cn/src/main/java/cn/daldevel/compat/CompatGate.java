/*
 * Decides whether each compatibility bridge may start, using version strings reported by the
 * Fabric loader. Every check first requires the loaded minecraft container to report exactly the
 * pinned MINECRAFT string. The JEI, Jade and CraftEngine bridges then require an exact match on
 * that mod's friendly version string. The inventory bridge only requires that its mod is loaded.
 */
package cn.daldevel.compat;

import net.fabricmc.loader.api.FabricLoader;

public final class CompatGate {
  public static final String MOD_VERSION = "4.13.8-26.3";
  public static final String MINECRAFT = "26.3", JEI = "31.12.0.65", JADE = "26.3.5+fabric", CRAFT_ENGINE = "26.9";
  private CompatGate(){}

  public static boolean fabricRuntime() { return supportedMinecraft(minecraftVersion()); }
  public static boolean supportedMinecraft(String version) { return MINECRAFT.equals(version); }
  public static String minecraftVersion() { return modVersion("minecraft"); }
  /**
   * Null or blank ids return false before the loader is asked.
   */
  public static boolean modPresent(String id) { return id != null && !id.isBlank() && fabricRuntime() && FabricLoader.getInstance().isModLoaded(id); }

  public static boolean jeiBridge() { return fabricRuntime() && JEI.equals(modVersion("jei")); }
  public static boolean jadeBridge() { return fabricRuntime() && JADE.equals(modVersion("jade")); }
  public static boolean craftEngineBridge() { return fabricRuntime() && CRAFT_ENGINE.equals(modVersion("craftengine")); }
  public static boolean inventoryProfilesBridge() { return modPresent("inventoryprofilesnext"); }

  /**
   * Yields null when no container has this id; callers compare with the constant on the left, so
   * an absent mod gives false rather than an exception.
   */
  private static String modVersion(String id) {
    return FabricLoader.getInstance().getModContainer(id).map(m->m.getMetadata().getVersion().getFriendlyString()).orElse(null);
  }
}
