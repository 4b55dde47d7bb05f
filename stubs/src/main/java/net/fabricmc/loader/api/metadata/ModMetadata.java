// Stand-in for Fabric Loader's ModMetadata: id and version of a loaded mod.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import java.util.List;
import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();

    /**
     * Always empty in this stub; Fabric returns the ids the mod declares it provides.
     */
    default Collection<String> getProvides() {
        return List.of();
    }
}
