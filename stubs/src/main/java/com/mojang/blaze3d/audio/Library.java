// Stand-in for Blaze3D's audio Library: hands out channels from its pools. Like the game's, it makes the OpenAL
// context current first; the device is OpenAL Soft's loopback device, which needs no audio hardware.
package com.mojang.blaze3d.audio;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;

public class Library {
    public enum Pool { STATIC, STREAMING }

    private static boolean opened;

    private static synchronized void open() {
        if (opened) return;
        opened = true;
        long device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((java.nio.ByteBuffer) null);
        long context = ALC10.alcCreateContext(device, new int[] {SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT,
                SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT, ALC10.ALC_FREQUENCY, 48_000, 0});
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    public Channel acquireChannel(Pool pool) {
        open();
        // Never runs out here; the game's returns null once the pool is full.
        return new Channel(0);
    }

    public void releaseChannel(Channel channel) {
        channel.stop();
    }
}
