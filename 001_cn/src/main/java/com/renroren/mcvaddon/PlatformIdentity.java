/*
 * Reports "fabric" when the anchor class is named McvAddonClient, or when the Fabric loader API
 * class loads through the anchor's class loader (this class's loader if anchor is null). Otherwise
 * it reports "unknown".
 */
package com.renroren.mcvaddon;

final class PlatformIdentity {
    private PlatformIdentity() {}

    static String loader(Class<?> anchor) {
        ClassLoader loader = anchor == null
                ? PlatformIdentity.class.getClassLoader() : anchor.getClassLoader();
        if (anchor != null && "McvAddonClient".equals(anchor.getSimpleName())) return "fabric";
        if (present("net.fabricmc.loader.api.FabricLoader", loader)) return "fabric";
        return "unknown";
    }

    private static boolean present(String name, ClassLoader loader) {
        try { Class.forName(name, false, loader); return true; }
        catch (ClassNotFoundException | LinkageError ignored) { return false; }
    }
}
