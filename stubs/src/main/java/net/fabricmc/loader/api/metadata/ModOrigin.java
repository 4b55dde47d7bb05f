// Stand-in for Fabric Loader's ModOrigin: where a loaded mod came from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    List<Path> getPaths();

    enum Kind { PATH, NESTED, UNKNOWN }
}
