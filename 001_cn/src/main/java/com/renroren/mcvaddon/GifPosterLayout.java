/*
 * Renders the first GIF frame onto a canvas the size of the GIF's logical screen, scaled down to
 * fit limits on the longest side and total pixels. read first decodes frame 0, then widens the
 * screen size from the stream and image metadata trees, which the search and attribute helpers
 * read with fallbacks. Finally it fills the canvas with the background colour and draws the frame
 * at its scaled offset. When nothing needs moving or scaling, the decoded frame is returned as is.
 */
package com.renroren.mcvaddon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageReader;

/**
 * Builds a poster from a GIF's first frame placed on its logical screen.
 * Frames can be offset from, or smaller than, the logical screen.
 */
public final class GifPosterLayout {
    private GifPosterLayout() {}

    /**
     * maxDimension limits the longer side and maxPixels the area of the result.
     */
    public static BufferedImage read(ImageReader reader, int maxDimension,
                                     long maxPixels) throws IOException {
        if (reader == null) throw new IOException("GIF reader unavailable");
        BufferedImage frame = reader.read(0);
        if (frame == null) throw new IOException("GIF first frame unavailable");
        // The logical screen starts at the frame's own size and can only grow from metadata.
        int left = 0, top = 0, logicalW = frame.getWidth(),
                logicalH = frame.getHeight();
        javax.imageio.metadata.IIOMetadata streamMetadata = null;
        javax.imageio.metadata.IIOMetadata imageMetadata = null;
        org.w3c.dom.Node streamRoot = null, imageRoot = null;
        // A runtime failure while reading metadata is ignored, and the sizes gathered so far are
        // kept.
        try {
            streamMetadata = reader.getStreamMetadata();
            if (streamMetadata != null) streamRoot =
                    streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
            org.w3c.dom.Node logical = find(streamRoot, "LogicalScreenDescriptor");
            // Math.max keeps the screen from ever being smaller than the decoded frame.
            logicalW = Math.max(logicalW, number(logical, "logicalScreenWidth", logicalW));
            logicalH = Math.max(logicalH, number(logical, "logicalScreenHeight", logicalH));
        } catch (RuntimeException ignored) {}
        try {
            imageMetadata = reader.getImageMetadata(0);
            if (imageMetadata != null) imageRoot =
                    imageMetadata.getAsTree("javax_imageio_gif_image_1.0");
            org.w3c.dom.Node descriptor = find(imageRoot, "ImageDescriptor");
            // Negative frame offsets clamp to 0.
            left = Math.max(0, number(descriptor, "imageLeftPosition", 0));
            top = Math.max(0, number(descriptor, "imageTopPosition", 0));
            // The screen grows to hold the frame at its offset, for example a 100-wide frame at
            // left 150 needs width 250.
            logicalW = Math.max(logicalW, left + frame.getWidth());
            logicalH = Math.max(logicalH, top + frame.getHeight());
        } catch (RuntimeException ignored) {}
        int[] target = safeSize(logicalW, logicalH, maxDimension, maxPixels);
        // With no offset, a frame that fills the screen and no scaling, the decoded frame itself
        // is returned.
        if (left == 0 && top == 0 && frame.getWidth() == logicalW
                && frame.getHeight() == logicalH
                && target[0] == logicalW && target[1] == logicalH) return frame;
        BufferedImage canvas = new BufferedImage(target[0], target[1],
                BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = canvas.createGraphics();
        try {
            // Src compositing makes the fill replace alpha too, so a transparent background stays
            // transparent.
            g.setComposite(AlphaComposite.Src);
            g.setColor(new Color(backgroundArgb(streamRoot, imageRoot), true));
            g.fillRect(0, 0, target[0], target[1]);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Frame edges scale in proportion to the screen; with screen 200x100 scaled to 100x50,
            // a 100-wide frame at left 50 maps to x 25 to 75.
            int x0 = scale(left, logicalW, target[0]), y0 = scale(top, logicalH, target[1]);
            // The drawn frame keeps at least one pixel per side after rounding.
            int x1 = Math.max(x0 + 1, scale(left + frame.getWidth(), logicalW, target[0]));
            int y1 = Math.max(y0 + 1, scale(top + frame.getHeight(), logicalH, target[1]));
            // The drawn frame is clipped to the canvas edge so rounding never spills past it.
            g.drawImage(frame, x0, y0, Math.min(target[0], x1), Math.min(target[1], y1),
                    0, 0, frame.getWidth(), frame.getHeight(), null);
        } finally { g.dispose(); }
        return canvas;
    }

    /**
     * Rounds to the nearest pixel, and a source below 1 counts as 1 so the division cannot be by
     * zero.
     */
    private static int scale(int value, int source, int target) {
        return (int) Math.round((double) value * target / Math.max(1, source));
    }

    /**
     * Factor is the smallest of 1, maxDimension over the longer side, and the square root of
     * maxPixels over the area. For 4000x2000 with limits 1000 and 250,000, the area bound gives
     * 0.1768, yielding 707x353. All inputs are first raised to at least 2, or 4 for pixels.
     */
    private static int[] safeSize(int width, int height, int maxDimension, long maxPixels) {
        width = Math.max(2, width); height = Math.max(2, height);
        maxDimension = Math.max(2, maxDimension); maxPixels = Math.max(4, maxPixels);
        double factor = Math.min(1, Math.min((double) maxDimension / Math.max(width, height),
                Math.sqrt((double) maxPixels / ((double) width * height))));
        // Near-1 factors return the size unchanged instead of flooring it one pixel short.
        if (factor >= 0.999999) return new int[]{width, height};
        return new int[]{Math.max(2, (int) Math.floor(width * factor)),
                Math.max(2, (int) Math.floor(height * factor))};
    }

    /**
     * Returns fully transparent when the transparency flag is set and the background index equals
     * the transparent index. Otherwise it returns the opaque colour of the matching global table
     * entry. Failing that, it is transparent if the flag is set and opaque black if not. The
     * defaults -1 and -2 keep two missing attributes from matching each other.
     */
    private static int backgroundArgb(org.w3c.dom.Node streamRoot, org.w3c.dom.Node imageRoot) {
        org.w3c.dom.Node table = find(streamRoot, "GlobalColorTable");
        org.w3c.dom.Node control = find(imageRoot, "GraphicControlExtension");
        int background = number(table, "backgroundColorIndex", -1);
        int transparent = number(control, "transparentColorIndex", -2);
        boolean transparentFlag = flag(control, "transparentColorFlag");
        if (transparentFlag && background == transparent) return 0;
        for (org.w3c.dom.Node entry = table == null ? null : table.getFirstChild();
             entry != null; entry = entry.getNextSibling())
            if ("ColorTableEntry".equals(entry.getNodeName())
                    && number(entry, "index", -1) == background) {
                int r = number(entry, "red", 0), g = number(entry, "green", 0),
                        b = number(entry, "blue", 0);
                return 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        return transparentFlag ? 0 : 0xFF000000;
    }

    /**
     * Depth-first, pre-order search that returns the first node with the name, including root
     * itself, or null.
     */
    private static org.w3c.dom.Node find(org.w3c.dom.Node root, String name) {
        if (root == null) return null;
        if (name.equals(root.getNodeName())) return root;
        for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            org.w3c.dom.Node found = find(n, name);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns fallback for a null node, a missing attribute or a value that does not parse as an
     * int.
     */
    private static int number(org.w3c.dom.Node node, String key, int fallback) {
        try {
            org.w3c.dom.NamedNodeMap attrs = node == null ? null : node.getAttributes();
            org.w3c.dom.Node value = attrs == null ? null : attrs.getNamedItem(key);
            return value == null ? fallback : Integer.parseInt(value.getNodeValue());
        } catch (RuntimeException ex) { return fallback; }
    }

    /**
     * True only when the attribute exists and reads "TRUE" in any letter case.
     */
    private static boolean flag(org.w3c.dom.Node node, String key) {
        try {
            org.w3c.dom.NamedNodeMap attrs = node == null ? null : node.getAttributes();
            org.w3c.dom.Node value = attrs == null ? null : attrs.getNamedItem(key);
            return value != null && "TRUE".equalsIgnoreCase(value.getNodeValue());
        } catch (RuntimeException ex) { return false; }
    }
}
