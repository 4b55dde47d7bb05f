/*
 * Builds the options-screen slider for the addon's volume, backed by the stored setting, and reads
 * the current channel volume for playback.
 */
package com.renroren.mcvaddon;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

public final class McvAudioControls {
    private McvAudioControls() {
    }

    public static OptionInstance<Double> volumeOption() {
        // The label shows the off text at zero and otherwise a rounded percentage, so 0.375
        // displays as 38%.
        return new OptionInstance<>("mcv-addon.options.volume",
            OptionInstance.noTooltip(),
            (label, value) -> Component.translatable("options.generic_value",
                label,
                value <= 0.0D ? Component.translatable("options.off")
                    : Component.literal(Math.round(value * 100.0D) + "%")),
            OptionInstance.UnitDouble.INSTANCE,
            McvAudioSettings.volume(),
            value -> McvAudioSettings.setVolume(value));
    }

    public static float channelVolume() {
        return McvAudioSettings.channelVolume(1.0D, 1.0D);
    }
}
