// Stand-in for Blaze3D's audio Library: hands out channels from its pools.
package com.mojang.blaze3d.audio;

public class Library {
    public enum Pool { STATIC, STREAMING }

    public Channel acquireChannel(Pool pool) {
        return new Channel(0);
    }

    public void releaseChannel(Channel channel) {
        channel.stop();
    }
}
