// Stand-in for JEI's @JeiPlugin (Forge finds plug-ins by it; Fabric JEI by the jei_mod_plugin entrypoint).
package mezz.jei.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JeiPlugin {
}
