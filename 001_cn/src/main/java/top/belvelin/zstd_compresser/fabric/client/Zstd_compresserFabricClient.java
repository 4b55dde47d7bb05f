/*
 * Client-side Fabric setup that registers the HUD toggle key and flips the runtime HUD flag at the
 * end of each client tick.
 */
package top.belvelin.zstd_compresser.fabric.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;

import top.belvelin.zstd_compresser.ZstdConfig;
import top.belvelin.zstd_compresser.ZstdKeyMappings;

public final class Zstd_compresserFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        try {
            // The registration helper is looked up by reflection, so if its class or method is
            // absent the errors are swallowed, startup goes on, and the key stays unregistered.
            Class.forName("net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper")
                    .getMethod("registerKeyMapping", KeyMapping.class)
                    .invoke(null, ZstdKeyMappings.TOGGLE_HUD);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (ZstdKeyMappings.TOGGLE_HUD.consumeClick()) ZstdConfig.hudEnabledRuntime = !ZstdConfig.hudEnabledRuntime;
        });
    }
}
