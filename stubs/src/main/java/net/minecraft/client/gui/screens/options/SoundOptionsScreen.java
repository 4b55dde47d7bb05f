// Stand-in for Minecraft's SoundOptionsScreen: the "Music & Sounds" options (mixin target).
package net.minecraft.client.gui.screens.options;

public class SoundOptionsScreen extends OptionsSubScreen {
    /**
     * Adds no options here, unlike the game's screen, which lists the volume sliders.
     */
    @Override
    protected void addOptions() {
    }
}
