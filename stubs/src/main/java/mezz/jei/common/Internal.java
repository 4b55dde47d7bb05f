// Stand-in for JEI's Internal: where JEI keeps its runtime while it is up.
package mezz.jei.common;

import java.util.Optional;
import mezz.jei.api.runtime.IJeiRuntime;

public final class Internal {
    private static IJeiRuntime runtime;

    public static Optional<IJeiRuntime> getOptionalJeiRuntime() { return Optional.ofNullable(runtime); }

    public static IJeiRuntime getJeiRuntime() { return getOptionalJeiRuntime().orElseThrow(() -> new IllegalStateException("JEI runtime not available")); }

    public static void setRuntime(IJeiRuntime value) { runtime = value; }

    private Internal() {
    }
}
