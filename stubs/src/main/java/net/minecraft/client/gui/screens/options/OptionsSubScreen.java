// Stand-in for Minecraft's OptionsSubScreen: an options screen that fills its list when opened.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.OptionsList;

/**
 * Unlike the game's class, this one does not extend Screen.
 */
public abstract class OptionsSubScreen {
    protected OptionsList list;

    protected abstract void addOptions();

    /** Host side: the screen opens and lists its options. */
    public OptionsList open() {
        list = new OptionsList();
        addOptions();
        return list;
    }
}
