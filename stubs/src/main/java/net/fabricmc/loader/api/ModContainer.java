// Stand-in for Fabric Loader's ModContainer.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    /** The jar in the game's mods folder the mod was loaded from, else the class path entry holding its fabric.mod.json. */
    default ModOrigin getOrigin() {
        return FabricLoader.origin(getMetadata().getId());
    }
}
