package com.renroren.mcvaddon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.joml.Vector3fc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.bytedeco.ffmpeg.global.swscale.SWS_BILINEAR;

public final class MediaEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("MCV-Addon");
    private static volatile long lastRenderDiagMs;
    private static volatile long lastRenderSubmitMs;
    private static final ConcurrentHashMap<String, ScreenState> SCREENS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, PlacementPreviewState> PREVIEWS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, AudioOnly> BOXES = new ConcurrentHashMap<>();
    private static final boolean MOBILE_RUNTIME = System.getenv().containsKey("FCL_NATIVEDIR")
            || System.getenv().containsKey("POJAV_NATIVEDIR")
            || System.getenv().containsKey("MOD_ANDROID_RUNTIME")
            || System.getProperty("java.runtime.name", "").toLowerCase(Locale.ROOT).contains("android");
    private static volatile ListenerState LISTENER = new ListenerState(0, 0, 0, 0, 0);

    private record ListenerState(double x, double y, double z, double leftX, double leftZ) {
    }

    private static final ConcurrentHashMap<String, SoftReference<BufferedImage>> STATIC_IMAGE_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Object> STATIC_IMAGE_LOCKS = new ConcurrentHashMap<>();

    private static final class LayerState {
        int offCol, offBottom;
        int w, h, zoomStep, shiftPx, shiftY, order;
        boolean active;
        boolean playing;
        boolean paused;
        MediaSession media;
    }
    private static BufferedImage loadGifPosterOnce(String source, String mediaKey, long mediaSize) throws Exception {
        if (mediaKey != null && !mediaKey.isBlank()) McvAddonClient.touchMediaAccess(mediaKey);
        String identity = mediaKey != null && !mediaKey.isBlank() ? mediaKey : source == null ? "" : "url:" + source;
        String cacheKey = "gif-poster:" + identity;
        SoftReference<BufferedImage> ref = STATIC_IMAGE_CACHE.get(cacheKey);
        BufferedImage cached = ref == null ? null : ref.get();
        if (cached != null) return cached;
        Object lock = STATIC_IMAGE_LOCKS.computeIfAbsent(cacheKey, k -> new Object());
        synchronized (lock) {
            ref = STATIC_IMAGE_CACHE.get(cacheKey);
            cached = ref == null ? null : ref.get();
            if (cached != null) return cached;
            InputStream raw;
            if (source != null && (source.startsWith("http://") || source.startsWith("https://"))) {
                if (mediaSize <= 0 || mediaKey == null || mediaKey.isBlank()) throw new IOException("Mod GIF requires media metadata");
                raw = McvAddonClient.openMediaStream(mediaKey, source, mediaSize);
            } else {
                raw = new FileInputStream(source);
            }
            BufferedImage poster;
            try (InputStream input = raw; ImageInputStream imageIn = ImageIO.createImageInputStream(input)) {
                if (imageIn == null) throw new IOException("GIF image stream unavailable");
                Iterator<ImageReader> readers = ImageIO.getImageReaders(imageIn);
                if (!readers.hasNext()) throw new IOException("GIF reader unavailable");
                ImageReader reader = readers.next();
                try {
                    reader.setInput(imageIn, false, false);
                    poster = GifPosterLayout.read(reader, MOBILE_RUNTIME ? 1920 : 4096, MOBILE_RUNTIME ? 2073600L : 8294400L);
                } finally {
                    reader.dispose();
                }
            }
            STATIC_IMAGE_CACHE.put(cacheKey, new SoftReference<>(poster));
            if (STATIC_IMAGE_CACHE.size() > 32) STATIC_IMAGE_CACHE.entrySet().removeIf(e -> e.getValue().get() == null);
            return poster;
        }
    }

    private static int[] safeTextureSize(int sw, int sh) {
        sw = Math.max(2, sw);
        sh = Math.max(2, sh);
        double maxDim = MOBILE_RUNTIME ? 1920.0 : 4096.0;
        double maxPixels = MOBILE_RUNTIME ? 1920.0 * 1080.0 : 4096.0 * 2025.0;
        double scale = Math.min(1.0, Math.min(maxDim / Math.max(sw, sh), Math.sqrt(maxPixels / ((double) sw * sh))));
        if (scale >= 0.999999) return new int[]{sw, sh};
        int w = Math.max(2, (int) Math.floor(sw * scale));
        int h = Math.max(2, (int) Math.floor(sh * scale));
        if ((w & 1) != 0) w--;
        if ((h & 1) != 0) h--;
        return new int[]{Math.max(2, w), Math.max(2, h)};
    }

    private static BufferedImage limitTextureImage(BufferedImage src) {
        if (src == null) return null;
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] target = safeTextureSize(sw, sh);
        if (target[0] == sw && target[1] == sh) return src;
        BufferedImage out = new BufferedImage(target[0], target[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, target[0], target[1], null);
        } finally {
            g.dispose();
        }
        return out;
    }

    private static void configureVideoOutput(FFmpegFrameGrabber g, int physicalW, int physicalH, String shape, String screenId) {
        int sw = Math.max(2, g.getImageWidth());
        int sh = Math.max(2, g.getImageHeight());
        int maxW = Math.min(1920, Math.max(1, physicalW) * 512);
        int maxH = Math.min(1080, Math.max(1, physicalH) * 512);
        double scale = Math.min(1.0, Math.min((double) maxW / sw, (double) maxH / sh));
        int tw = Math.max(2, (int) Math.floor(sw * scale) & ~1);
        int th = Math.max(2, (int) Math.floor(sh * scale) & ~1);
        if (tw != sw || th != sh) {
            g.setImageWidth(tw);
            g.setImageHeight(th);
            g.setImageScalingFlags(SWS_BILINEAR);
        }
        diag(screenId, "video_output", "src=" + sw + "x" + sh + " decode=" + tw + "x" + th
                + " texture=" + tw + "x" + th + " policy=screen-capped screen=" + physicalW + "x" + physicalH);
    }
    private static void diag(String id, String stage, String detail) {
        McvAddonClient.sendDiagnostic(id, stage, detail);
    }
    public static boolean ownsVanillaMap(int mapId) {
        for (ScreenState screen : SCREENS.values()) {
            if (screen.takeoverReady() && screen.vanillaMapIds.contains(mapId)) return true;
        }
        return false;
    }
    public static boolean ownsVanillaFrame(double fx, double fy, double fz, String direction) {
        for (ScreenState s : SCREENS.values()) if (s.takeoverReady() && FrameGeometry.containsFolded(s.x, s.y, s.z, s.width, s.height, s.facing, s.planeRight, s.foldColumn, s.foldDirection, fx, fy, fz, direction)) return true;
        for (PlacementPreviewState p : PREVIEWS.values()) if (p.visualReady() && FrameGeometry.containsFolded(p.x, p.y, p.z, p.width, p.height, p.facing, p.planeRight, p.foldColumn, p.foldDirection, fx, fy, fz, direction)) return true;
        return false;
    }

    private MediaEngine() {}

    public static void acceptSync(JsonObject root) {
        VideoOnlyProtocol.root(root); long now = System.currentTimeMillis();
        Set<String> live = new HashSet<>();
        if (root.has("screens")) for (JsonElement el : root.getAsJsonArray("screens")) {
            JsonObject j = el.getAsJsonObject(); String id = str(j, "id", ""); if (id.isEmpty()) continue;
            live.add(id); ScreenState s = SCREENS.computeIfAbsent(id, ScreenState::new); s.update(j, now);
        }
        SCREENS.entrySet().removeIf(e -> { if (!live.contains(e.getKey()) && now - e.getValue().lastSeen >= 2500) { e.getValue().close(); return true; } return false; });
        Set<String> boxes = new HashSet<>();
        if (root.has("boxes")) for (JsonElement el : root.getAsJsonArray("boxes")) {
            JsonObject j = el.getAsJsonObject(); String id = str(j, "boxId", ""); if (id.isEmpty()) continue;
            boxes.add(id); AudioOnly a = BOXES.computeIfAbsent(id, AudioOnly::new); a.update(j, now);
        }
        BOXES.entrySet().removeIf(e -> { if (!boxes.contains(e.getKey()) && now - e.getValue().lastSeen >= 2500) { e.getValue().close(); return true; } return false; });
    }

    public static void acceptPlacementPreview(JsonObject object) {
    }

    public static void removePlacementPreview(JsonObject msg) {
        if (msg == null) {
            return;
        }
        String id = str(msg, "id", "");
        if (id.isBlank()) {
            PREVIEWS.values().forEach(PlacementPreviewState::close);
            PREVIEWS.clear();
            return;
        }
        PlacementPreviewState p = PREVIEWS.remove(id);
        if (p != null) {
            p.close();
        }
    }

    public static void removeMedia(JsonObject msg) {
        if (msg == null) {
            return;
        }
        String scope = str(msg, "scope", "");
        String screenId = str(msg, "screen", "");
        if (screenId.isBlank()) {
            return;
        }
        if ("screen".equals(scope)) {
            ScreenState s = SCREENS.remove(screenId);
            if (s != null) {
                s.close();
            }
            return;
        }
        ScreenState s = SCREENS.get(screenId);
        if (s == null) {
            return;
        }
        if ("root".equals(scope)) {
            s.removeRoot();
            return;
        }
        if ("layer".equals(scope)) {
            String layerId = str(msg, "layer", "");
            if (!layerId.isBlank()) {
                s.removeLayer(layerId);
            }
        }
    }
    public static void shutdown() { SCREENS.values().forEach(ScreenState::close); SCREENS.clear(); PREVIEWS.values().forEach(PlacementPreviewState::close); PREVIEWS.clear(); BOXES.values().forEach(AudioOnly::close); BOXES.clear(); }

    public static void submit(LevelRenderState level, SubmitNodeCollector out) {
        PlaybackResumeMonitor.render(SCREENS);
        if (level == null || out == null || level.cameraRenderState == null) return;
        long renderNow = System.currentTimeMillis();
        long renderPrev = lastRenderSubmitMs;
        lastRenderSubmitMs = renderNow;
        if (renderPrev > 0 && renderNow - renderPrev >= Long.MAX_VALUE) {
            long gap = renderNow - renderPrev;
            LOGGER.info("[MCV-Addon] render resumed after {}ms; resyncing media", gap);
            for (ScreenState s : SCREENS.values()) s.recoverAfterRenderStall(gap);
            for (PlacementPreviewState p : PREVIEWS.values()) p.recoverAfterRenderStall(gap);
        }
        captureGpuVendorOnRenderThread();
        Vec3 cam = level.cameraRenderState.pos;
        /* 用主相机写入监听者位置与左向量的不可变快照；取不到相机时退回渲染相机位置。 */
        try {
            final Camera c = Minecraft.getInstance().gameRenderer.mainCamera();
            final Vec3 p = c.position();
            final Vector3fc left = c.leftVector();
            LISTENER = new ListenerState(p.x, p.y, p.z, left.x(), left.z());
        } catch (Throwable ignored) { LISTENER = new ListenerState(cam.x, cam.y, cam.z, 0, 0); }
        for (ScreenState screen : SCREENS.values())
            screen.submit(cam, out);
        for (PlacementPreviewState preview : PREVIEWS.values())
            preview.submit(cam, out);
        long now = System.currentTimeMillis();
        if (now - lastRenderDiagMs >= 5000) {
            lastRenderDiagMs = now;
            int ready = 0;
            for (ScreenState s : SCREENS.values()) {
                if (s.root != null && s.root.textureId != null) ready++;
                for (LayerState l : s.layers.values()) if (l.media != null && l.media.textureId != null) ready++;
            }
            LOGGER.debug("[MCV-Addon] render submit screens={} readyTextures={}", SCREENS.size(), ready);
        }
    }

    private static final class PlacementPreviewState {
        final String id;
        volatile double x, y, z;
        volatile int width = 1, height = 1, zoomStep, shiftPx, shiftY;
        volatile int pixelX, pixelY, pixelWidth = 128, pixelHeight = 128;
        volatile int sourcePixelX, sourcePixelY;
        volatile int layerPixelWidth = 128, layerPixelHeight = 128;
        volatile boolean pixelGeometry;
        volatile String facing = "NORTH", planeRight = "WEST", kind = "image", url = "", mediaKey = "";
        volatile int foldColumn = -1, foldDirection;
        volatile long mediaSize, lastSeen;
        volatile MediaSession media;
        PlacementPreviewState(String id) { this.id = id; }

        synchronized void update(JsonObject j, long now) {
            lastSeen = now;
            x = num(j, "x", x); y = num(j, "y", y); z = num(j, "z", z);
            width = Math.max(1, integer(j, "width", width));
            height = Math.max(1, integer(j, "height", height));
            facing = str(j, "facing", facing);
            planeRight = str(j, "planeRight", FrameGeometry.defaultRight(facing));
            foldColumn = integer(j, "foldColumn", -1);
            foldDirection = integer(j, "foldDirection", 0);
            kind = str(j, "kind", kind);
            url = str(j, "url", url);
            mediaKey = str(j, "mediaKey", mediaKey);
            mediaSize = (long) num(j, "size", mediaSize);
            zoomStep = integer(j, "zoomStep", zoomStep);
            shiftPx = integer(j, "shiftPx", shiftPx);
            shiftY = integer(j, "shiftY", shiftY);
            /* 六个像素几何字段齐全时按原始像素贴图，否则按画布图层处理。 */
            pixelGeometry = j.has("pixelX") && j.has("pixelY") && j.has("pixelWidth") && j.has("pixelHeight")
                    && j.has("layerPixelWidth") && j.has("layerPixelHeight");
            if (pixelGeometry) {
                pixelX = Math.max(0, integer(j, "pixelX", pixelX));
                pixelY = Math.max(0, integer(j, "pixelY", pixelY));
                pixelWidth = Math.max(1, integer(j, "pixelWidth", pixelWidth));
                pixelHeight = Math.max(1, integer(j, "pixelHeight", pixelHeight));
                sourcePixelX = Math.max(0, integer(j, "sourcePixelX", sourcePixelX));
                sourcePixelY = Math.max(0, integer(j, "sourcePixelY", sourcePixelY));
                layerPixelWidth = Math.max(1, integer(j, "layerPixelWidth", layerPixelWidth));
                layerPixelHeight = Math.max(1, integer(j, "layerPixelHeight", layerPixelHeight));
            }
            MediaSession m = media;
            boolean sameMedia = m != null && m.kind.equals(kind) && (!mediaKey.isBlank() ? m.mediaKey.equals(mediaKey) : m.source.equals(url));
            if (!sameMedia) {
                if (m != null) m.close();
                m = new MediaSession("placement-" + id, url, kind, "RECTANGLE", 0, 0, width, height,
                        width, height, null, "", mediaKey, mediaSize, false, false);
                this.media = m;
            }
            m.placementPreviewRaw = pixelGeometry;
            m.canvasLayer = !pixelGeometry;
            m.layoutZoomStep = zoomStep;
            m.layoutShiftPx = shiftPx;
            m.layoutShiftY = shiftY;
            m.sync("gif".equals(kind), false, 0.0, now);
        }
        boolean visualReady() { MediaSession m = media; return m != null && m.visualReady(); }
        void submit(Vec3 cam, SubmitNodeCollector out) {
            MediaSession m = media; if (m == null) return;
            if (pixelGeometry) submitPlacementPreviewMedia(m, cam, out, x, y, z, facing, planeRight,
                    width, height, pixelX, pixelY, pixelWidth, pixelHeight,
                    sourcePixelX, sourcePixelY, layerPixelWidth, layerPixelHeight, foldColumn, foldDirection);
            else submitMedia(m, cam, out, x, y, z, facing, planeRight, width, height, 0.0, 0.0,
                    width, height, 256, foldColumn, foldDirection, 0.0);
        }
        void recoverAfterRenderStall(long gap) { MediaSession m = media; if (m != null) m.recoverAfterRenderStall(gap); }
        void close() { MediaSession m = media; media = null; if (m != null) m.close(); }
    }

}
