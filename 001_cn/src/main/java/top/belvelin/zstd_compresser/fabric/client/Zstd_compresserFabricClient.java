package top.belvelin.zstd_compresser.fabric.client;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.KeyMapping;

import top.belvelin.zstd_compresser.ZstdKeyMappings;

public final class Zstd_compresserFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        try {
            Class.forName("net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper")
                    .getMethod("registerKeyMapping", KeyMapping.class)
                    .invoke(null, ZstdKeyMappings.TOGGLE_HUD);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }
}
