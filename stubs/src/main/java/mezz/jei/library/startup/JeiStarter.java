// Stand-in for JEI's JeiStarter: JEI's start on Fabric. It calls each jei_mod_plugin entrypoint's registerCategories,
// registerRecipeCatalysts and registerRecipeTransferHandlers, builds the runtime, then calls onRuntimeAvailable.
package mezz.jei.library.startup;

import java.util.List;
import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.runtime.JeiRuntime;
import net.fabricmc.loader.api.FabricLoader;

public final class JeiStarter {
    private static List<IModPlugin> plugins = List.of();

    /** Host side: JEI starts (the game has loaded); returns the runtime the plug-ins were handed. */
    public static JeiRuntime start() {
        plugins = FabricLoader.getInstance().getEntrypoints("jei_mod_plugin", IModPlugin.class);
        JeiRuntime runtime = new JeiRuntime();
        // Unlike JEI, steps such as registerRecipes are never called here.
        plugins.forEach(plugin -> plugin.registerCategories(runtime));
        plugins.forEach(plugin -> plugin.registerRecipeCatalysts(runtime));
        plugins.forEach(plugin -> plugin.registerRecipeTransferHandlers(runtime));
        Internal.setRuntime(runtime);
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(runtime));
        return runtime;
    }

    private JeiStarter() {
    }
}
