// Stand-in for JEI's IModIdHelper: mod names for ids.
package mezz.jei.api.helpers;

public interface IModIdHelper {
    boolean isDisplayingModNameEnabled();

    String getFormattedModNameForModId(String modId);
}
