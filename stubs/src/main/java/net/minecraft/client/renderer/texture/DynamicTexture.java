// Stand-in for Minecraft's DynamicTexture: a texture drawn from a NativeImage; upload() copies the pixels to the
// "GPU" copy that rendering samples (kept here, with the number of uploads).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;
    private int[] uploaded = new int[0];
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        int[] copy = new int[pixels.getWidth() * pixels.getHeight()];
        pixels.getPixelBytes().duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(copy);
        uploaded = copy;
        uploads++;
    }

    /** Host side: the uploaded pixels (ABGR) as the GPU samples them, and how often they were uploaded. */
    public int[] uploaded() {
        return uploaded;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }

    @Override
    public String toString() {
        return label.get();
    }
}
