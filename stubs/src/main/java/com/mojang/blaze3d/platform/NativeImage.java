// Stand-in for Blaze3D's NativeImage: an RGBA image in native memory (ABGR ints, little-endian) that keeps its pixels.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private ByteBuffer pixels;

    /**
     * Ignores zero; pixels always start zeroed.
     */
    public NativeImage(int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ByteBuffer getPixelBytes() {
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
