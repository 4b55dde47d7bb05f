/*
 * Client start-up hook that starts the recipe bridge and then the Jade bridge, only on the
 * supported game version, and logs which bridges passed their version checks.
 */
package cn.daldevel.compat;

import cn.daldevel.jadeclient.DaldeVelJadeClientCompat;
import cn.daldevel.recipecompat.RecipeCompatClient;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricClientEntrypoint implements ClientModInitializer {
  @Override public void onInitializeClient() {
    if (!CompatGate.fabricRuntime()) return;
    Logger log = LoggerFactory.getLogger("DaldeVelClientCompat");
    // The Jade bridge starts only after the recipe bridge returns. If either throws a runtime or
    // linkage error, the rest is skipped and the error is logged instead of stopping client
    // start-up.
    try {
      RecipeCompatClient.onInitializeClient();
      DaldeVelJadeClientCompat.onInitializeClient();
      log.info("DaldeVel Client Compat {} Fabric 26.3 桥接已启用；JEI={} Jade={} CraftEngine={}", CompatGate.MOD_VERSION, CompatGate.jeiBridge(), CompatGate.jadeBridge(), CompatGate.craftEngineBridge());
    } catch (RuntimeException | LinkageError ex) { log.error("DaldeVel Client Compat 桥接未能启动", ex); }
  }
}
