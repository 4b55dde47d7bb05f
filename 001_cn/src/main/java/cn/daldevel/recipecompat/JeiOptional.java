/*
 * Forwards apply, clear and refreshDuplicates to the JEI plugin by reflection, doing nothing when
 * CompatGate.jeiBridge() is off.
 */
package cn.daldevel.recipecompat;

import cn.daldevel.compat.CompatGate;

import java.lang.reflect.Method;

/** Optional bridge that touches JEI classes only when the JEI bridge is enabled. */
final class JeiOptional {
    private JeiOptional() {}

    static void apply() { invoke("apply"); }

    static void clear() { invoke("clear"); }

    static void refreshDuplicates() { invoke("refreshDuplicates"); }

    private static void invoke(String methodName) {
        if (!CompatGate.jeiBridge()) {
            return;
        }
        try {
            Class<?> plugin = Class.forName(
                    "cn.daldevel.recipecompat.DaldeVelJeiPlugin",
                    false,
                    JeiOptional.class.getClassLoader()
            );
            Method method = plugin.getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(null);
        } catch (ReflectiveOperationException exception) {
            RecipeCompatClient.LOG.error("Optional JEI compatibility call failed: {}", methodName, exception);
        }
    }
}
