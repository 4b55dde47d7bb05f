// Stand-in for Minecraft's OptionsList: the options a screen lists.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.OptionInstance;

public class OptionsList {
    public final List<OptionInstance<?>> options = new ArrayList<>();

    public void addSmall(OptionInstance<?>... options) {
        this.options.addAll(Arrays.asList(options));
    }
}
