package com.renroren.mcvaddon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Image fitting helpers. */
public final class MediaImageLayout {
    private MediaImageLayout() {}

    /**
     * Scale the source to fit the requested output, keeping its aspect ratio and centering it.  For CIRCLE the
     * content area is the largest centered square.  The content area is filled black first when bars are
     * requested or the source has no alpha.
     */
    public static BufferedImage fit(BufferedImage source, int width, int height, String clip, boolean blackBars) {
        if (source == null || width < 1 || height < 1) throw new IllegalArgumentException("Invalid image dimensions");
        int contentWidth = width;
        int contentHeight = height;
        int originX = 0;
        int originY = 0;
        if ("CIRCLE".equals(clip)) {
            // For example, a 200x100 output gets a 100x100 content square at originX=50,
            // originY=0.
            contentHeight = contentWidth = Math.min(width, height);
            originX = (width - contentWidth) / 2;
            originY = (height - contentHeight) / 2;
        }
        // For example, a 64x32 source into 128x128 gives scale 2 and a 128x64 target drawn at
        // y=32.
        double scale = Math.min(contentWidth / (double) source.getWidth(),
                contentHeight / (double) source.getHeight());
        // At least one pixel per side, so extreme downscales never draw a zero-size image.
        int targetWidth = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int targetHeight = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = out.createGraphics();
        try {
            // Src copies source alpha instead of blending it over the fill.
            graphics.setComposite(AlphaComposite.Src);
            if (blackBars || !source.getColorModel().hasAlpha()) {
                graphics.setColor(Color.BLACK);
                // Only the content area is filled. Outside it, the ARGB image stays fully
                // transparent.
                graphics.fillRect(originX, originY, contentWidth, contentHeight);
            }
            // Nearest neighbour keeps enlarged pixels sharp. Bilinear is used at scale 1 or below.
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, scale > 1
                    ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                    : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, originX + (contentWidth - targetWidth) / 2,
                    originY + (contentHeight - targetHeight) / 2, targetWidth, targetHeight, null);
        } finally { graphics.dispose(); }
        return out;
    }
}
