/*
 * Adds a statistics overlay to the HUD render pass while the server is in scope and the runtime
 * HUD flag is on. Stats are refreshed at most once per second and cached between refreshes. Each
 * '|'-separated segment is drawn as its own line.
 */
package top.belvelin.zstd_compresser.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.renroren.mcvaddon.ServerScope;
import top.belvelin.zstd_compresser.ZstdConfig;
import top.belvelin.zstd_compresser.ZstdStatsData;

@Mixin(Hud.class)
public class MixinGuiHud {

    @Unique private String lastStats = "";
    @Unique private long lastUpdate;

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void render(GuiGraphicsExtractor g, DeltaTracker delta, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving scope clears the cache and the timer, so old stats never show and the next
        // in-scope frame refreshes at once.
        if (!ServerScope.active()) { lastStats = ""; lastUpdate = 0; return; }
        if (!ZstdConfig.hudEnabledRuntime || mc.player == null) return;
        long now = System.currentTimeMillis();
        if (now - lastUpdate >= 1_000L) {
            lastUpdate = now;
            String stats = ZstdStatsData.captureTabStats(1);
            // A null capture keeps the previous text rather than blanking the overlay.
            if (stats != null) lastStats = stats;
        }
        // Lines start 5 px from the top-left and step 11 px, so the third line sits at y=27.
        int y = 5;
        for (String line : lastStats.split("\\|")) {
            g.text(mc.font, line.trim(), 5, y, 0xFFFFFFFF);
            y += 11;
        }
    }
}
