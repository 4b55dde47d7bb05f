// Stand-in for Fabric API's KeyMappingHelper: keeps the key mappings a mod registers.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Fabric API rejects duplicates; this keeps them.
        REGISTERED.add(mapping);
        return mapping;
    }

    /** Host side: the registered mappings, as the controls screen lists them. */
    public static List<KeyMapping> registered() {
        return REGISTERED;
    }

    private KeyMappingHelper() {
    }
}
