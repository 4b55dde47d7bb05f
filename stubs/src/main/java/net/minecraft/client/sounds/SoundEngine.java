// Stand-in for Minecraft's SoundEngine: owns the audio library and the sound thread.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;

public class SoundEngine {
    private final Library library = new Library();
    private final SoundEngineExecutor executor = new SoundEngineExecutor();
}
