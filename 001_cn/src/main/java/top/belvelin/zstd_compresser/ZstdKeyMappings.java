/*
 * Declares one client key binding, which toggles a HUD, under its own controls category; it
 * defaults to F8.
 */
package top.belvelin.zstd_compresser;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public class ZstdKeyMappings {
    public static final KeyMapping TOGGLE_HUD = new KeyMapping(
            "key.zstd_compresser.toggle_hud",
            GLFW.GLFW_KEY_F8,
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("zstd_compresser", "controls"))
    );
}
