package cn.daldevel.compat;

import static org.junit.jupiter.api.Assertions.*;

import cn.daldevel.jadeclient.FarmerMappingsPayload;
import cn.daldevel.recipecompat.RecipeCompatPayload;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

class FabricClientEntrypointTest {
    static boolean bridgesStarted() {
        var registry = PayloadTypeRegistry.clientboundPlay();
        boolean jade = registry.get(FarmerMappingsPayload.TYPE.id()) != null, recipes = registry.get(RecipeCompatPayload.TYPE.id()) != null;
        assertEquals(jade, recipes, "both bridges or none");
        return jade;
    }

    @Test
    void bothBridgesStartOnlyOnTheSupportedMinecraft() {
        FabricLoader loader = FabricLoader.getInstance();
        Main.INSTALLED.forEach(loader::addMod);
        loader.addMod("minecraft", "26.2");
        new FabricClientEntrypoint().onInitializeClient();
        assertFalse(bridgesStarted());

        loader.addMod("minecraft", CompatGate.MINECRAFT);
        new FabricClientEntrypoint().onInitializeClient();
        assertTrue(bridgesStarted());
    }
}
