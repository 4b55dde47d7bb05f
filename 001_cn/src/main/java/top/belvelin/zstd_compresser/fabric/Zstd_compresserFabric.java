/*
 * Fabric common entry point that hands mod initialization straight to Zstd_compresser.init.
 */
package top.belvelin.zstd_compresser.fabric;

import net.fabricmc.api.ModInitializer;

import top.belvelin.zstd_compresser.Zstd_compresser;

public final class Zstd_compresserFabric implements ModInitializer {
    @Override
    public void onInitialize() { Zstd_compresser.init(); }
}
