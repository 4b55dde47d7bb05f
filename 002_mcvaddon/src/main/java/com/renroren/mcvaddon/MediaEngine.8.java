package com.renroren.mcvaddon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class MediaEngine {
    private static record MediaBox(double offRight, double offUp, double width, double height, float u0, float v0, float u1, float v1) {
    }

    private static void submitPlacementPreviewMedia(MediaSession session, Vec3 cam, SubmitNodeCollector out, double ox, double oy, double oz, String facing, String planeRight, int canvasWBlocks, int canvasHBlocks, int pixelX, int pixelY, int pixelW, int pixelH, int sourceX, int sourceY, int layerW, int layerH, int foldColumn, int foldDirection) {
        Identifier tex = session.textureId;
        if (tex == null || pixelW <= 0 || pixelH <= 0) {
            return;
        }
        double planeBack = 0.46475;
        int x0 = pixelX;
        int x1 = pixelX + pixelW;
        // Pixel column where the canvas folds onto the adjacent wall (128 pixels per block)
        int boundary = foldDirection == 1 && foldColumn > 0 && foldColumn < canvasWBlocks ? foldColumn * 128 : Integer.MAX_VALUE;
        int flatEnd = Math.min(x1, boundary);
        if (flatEnd > x0) {
            int segW = flatEnd - x0;
            MediaEngine.submitQuad(tex, cam, out, ox, oy, oz, facing, planeRight, (double)x0 / 128.0, ((double)canvasHBlocks * 128.0 - (double)pixelY - (double)pixelH) / 128.0, (double)segW / 128.0, (double)pixelH / 128.0, planeBack, (float)sourceX / (float)Math.max(1, layerW), (float)sourceY / (float)Math.max(1, layerH), (float)(sourceX + segW) / (float)Math.max(1, layerW), (float)(sourceY + pixelH) / (float)Math.max(1, layerH));
        }
        if (boundary != Integer.MAX_VALUE && x1 > boundary) {
            int segStart = Math.max(x0, boundary);
            int segW = x1 - segStart;
            String ff = FrameGeometry.opposite(planeRight);
            String fr = FrameGeometry.defaultRight(ff);
            int[] rv = FrameGeometry.vec(planeRight);
            int[] frv = FrameGeometry.vec(fr);
            double ox2 = Math.floor(ox) + (double)rv[0] * (double)(foldColumn - 1) + (double)frv[0];
            double oy2 = Math.floor(oy) + (double)rv[1] * (double)(foldColumn - 1) + (double)frv[1];
            double oz2 = Math.floor(oz) + (double)rv[2] * (double)(foldColumn - 1) + (double)frv[2];
            int srcStart = sourceX + (segStart - x0);
            MediaEngine.submitQuad(tex, cam, out, ox2, oy2, oz2, ff, fr, (double)(segStart - boundary) / 128.0, ((double)canvasHBlocks * 128.0 - (double)pixelY - (double)pixelH) / 128.0, (double)segW / 128.0, (double)pixelH / 128.0, planeBack, (float)srcStart / (float)Math.max(1, layerW), (float)sourceY / (float)Math.max(1, layerH), (float)(srcStart + segW) / (float)Math.max(1, layerW), (float)(sourceY + pixelH) / (float)Math.max(1, layerH));
        }
    }

    private static MediaBox mediaBox(MediaSession session, double offCol, double offBottom, double w, double h) {
        int sw = Math.max(1, session.sourcePixelW);
        int sh = Math.max(1, session.sourcePixelH);
        if (session.canvasLayer && ("image".equals(session.kind) || "gif".equals(session.kind))) {
            int canvasW = Math.max(1, (int)Math.round(w * 128.0));
            int canvasH = Math.max(1, (int)Math.round(h * 128.0));
            double base = Math.min(384.0 / (double)sw, 384.0 / (double)sh);
            double scale = Math.max(0.01, 1.0 + (double)session.layoutZoomStep * 0.1);
            int drawW = Math.max(1, (int)Math.round((double)sw * base * scale));
            int drawH = Math.max(1, (int)Math.round((double)sh * base * scale));
            int maxX = canvasW - drawW;
            int maxY = canvasH - drawH;
            int imgX = Math.max(0, Math.min(maxX, maxX / 2 + session.layoutShiftPx));
            int imgY = Math.max(0, Math.min(maxY, maxY - session.layoutShiftY));
            int left = Math.max(0, imgX);
            int top = Math.max(0, imgY);
            int right = Math.min(canvasW, imgX + drawW);
            int bottom = Math.min(canvasH, imgY + drawH);
            if (right <= left || bottom <= top) {
                return new MediaBox(offCol, offBottom, 0.0, 0.0, 0.0f, 0.0f, 0.0f, 0.0f);
            }
            double worldX = offCol + (double)left / 128.0;
            double worldY = offBottom + (double)(canvasH - bottom) / 128.0;
            float u0 = (float)((double)(left - imgX) / (double)drawW);
            float u1 = (float)((double)(right - imgX) / (double)drawW);
            float v0 = (float)((double)(top - imgY) / (double)drawH);
            float v1 = (float)((double)(bottom - imgY) / (double)drawH);
            return new MediaBox(worldX, worldY, (double)(right - left) / 128.0, (double)(bottom - top) / 128.0, u0, v0, u1, v1);
        }
        // Fit the source into the target area, keeping its aspect ratio and centring it
        double ww = Math.max(1.0E-6, w);
        double hh = Math.max(1.0E-6, h);
        double sourceAspect = (double)sw / (double)sh;
        double targetAspect = ww / hh;
        double drawW = ww;
        double drawH = hh;
        if (sourceAspect > targetAspect) {
            drawH = ww / sourceAspect;
        } else {
            drawW = hh * sourceAspect;
        }
        return new MediaBox(offCol + (ww - drawW) * 0.5, offBottom + (hh - drawH) * 0.5, drawW, drawH, 0.0f, 0.0f, 1.0f, 1.0f);
    }

    private static void submitMedia(MediaSession session, Vec3 cam, SubmitNodeCollector out, double ox, double oy, double oz, String facing, String planeRight, int screenW, int screenH, double offCol, double offBottom, double w, double h, int layerOrder, int foldColumn, int foldDirection, double curveDegrees) {
        if (!session.visualReady()) {
            return;
        }
        if (!session.mediaKey.isBlank()) {
            McvAddonClient.touchMediaAccess(session.mediaKey);
        }
        Identifier tex = session.textureId;
        if (tex == null) {
            return;
        }
        MediaBox box = MediaEngine.mediaBox(session, offCol, offBottom, w, h);
        if (box.width <= 0.0 || box.height <= 0.0) {
            return;
        }
        if (MediaEngine.basis(facing, planeRight) == null) {
            return;
        }
        session.noteGeometry();
        // Higher layers sit slightly further in front of the frame
        double planeBack = 0.46675 - (double)Math.min(32, Math.max(0, layerOrder)) * 0.00125;
        if (foldDirection == 1 && foldColumn > 0 && foldColumn < screenW) {
            double start = box.offRight;
            double end = box.offRight + box.width;
            double boundary = foldColumn;
            double flatEnd = Math.min(end, boundary);
            if (flatEnd > start) {
                double fraction = (flatEnd - start) / box.width;
                float splitU = (float)((double)box.u0 + (double)(box.u1 - box.u0) * fraction);
                MediaEngine.submitQuad(tex, cam, out, ox, oy, oz, facing, planeRight, start, box.offUp, flatEnd - start, box.height, planeBack, box.u0, box.v0, splitU, box.v1);
            }
            if (end > boundary) {
                double segStart = Math.max(start, boundary);
                double segW = end - segStart;
                String ff = FrameGeometry.opposite(planeRight);
                String fr = FrameGeometry.defaultRight(ff);
                int[] rv = FrameGeometry.vec(planeRight);
                int[] frv = FrameGeometry.vec(fr);
                double ox2 = Math.floor(ox) + (double)rv[0] * (double)(foldColumn - 1) + (double)frv[0];
                double oy2 = Math.floor(oy) + (double)rv[1] * (double)(foldColumn - 1) + (double)frv[1];
                double oz2 = Math.floor(oz) + (double)rv[2] * (double)(foldColumn - 1) + (double)frv[2];
                float segU0 = (float)((double)box.u0 + (double)(box.u1 - box.u0) * ((segStart - start) / box.width));
                MediaEngine.submitQuad(tex, cam, out, ox2, oy2, oz2, ff, fr, segStart - boundary, box.offUp, segW, box.height, planeBack, segU0, box.v0, box.u1, box.v1);
            }
            return;
        }
        if (Math.abs(curveDegrees) >= 0.5 && screenW > 1) {
            MediaEngine.submitCurvedMedia(tex, cam, out, ox, oy, oz, facing, planeRight, screenW, box.offRight, box.offUp, box.width, box.height, planeBack, curveDegrees, box.u0, box.v0, box.u1, box.v1);
            return;
        }
        MediaEngine.submitQuad(tex, cam, out, ox, oy, oz, facing, planeRight, box.offRight, box.offUp, box.width, box.height, planeBack, box.u0, box.v0, box.u1, box.v1);
    }

    private static void submitCurvedMedia(final Identifier tex, final Vec3 cam, final SubmitNodeCollector out, double ox, double oy, double oz, String facing, String planeRight, int screenW, double offCol, double offBottom, double w, double h, double planeBack, double curveDegrees, float u0, float v0, float u1, float v1) {
        double[] b = MediaEngine.basis(facing, planeRight);
        if (b == null) {
            return;
        }
        double rx = b[0];
        double ry = b[1];
        double rz = b[2];
        double ux = b[3];
        double uy = b[4];
        double uz = b[5];
        double nx = b[6];
        double ny = b[7];
        double nz = b[8];
        double theta = Math.toRadians(Math.max(-120.0, Math.min(120.0, curveDegrees)));
        if (Math.abs(theta) < 1.0E-6) {
            return;
        }
        double radius = (double)screenW / theta;
        double cx = Math.floor(ox) + 0.5 + rx * ((double)screenW / 2.0 - 0.5) - nx * planeBack + ux * (offBottom - 0.5) - cam.x;
        double cy = Math.floor(oy) + 0.5 + ry * ((double)screenW / 2.0 - 0.5) - ny * planeBack + uy * (offBottom - 0.5) - cam.y;
        double cz2 = Math.floor(oz) + 0.5 + rz * ((double)screenW / 2.0 - 0.5) - nz * planeBack + uz * (offBottom - 0.5) - cam.z;
        int segs = Math.max(1, Math.min(64, (int)Math.ceil(w * 4.0)));
        PoseStack ps = new PoseStack();
        out.submitCustomGeometry(ps, RenderTypes.text(tex), (pose, vc) -> {
            for (int i = 0; i < segs; ++i) {
                double g0 = offCol + w * (double)i / (double)segs;
                double a0 = (g0 - (double)screenW / 2.0) / radius;
                double g1 = offCol + w * (double)(i + 1) / (double)segs;
                double a1 = (g1 - (double)screenW / 2.0) / radius;
                double am = (a0 + a1) * 0.5;
                double rr0 = radius * Math.sin(a0);
                double nn0 = radius * (1.0 - Math.cos(a0));
                double rr1 = radius * Math.sin(a1);
                double nn1 = radius * (1.0 - Math.cos(a1));
                float blx = (float)(cx + rx * rr0 + nx * nn0);
                float bly = (float)cy;
                float blz = (float)(cz2 + rz * rr0 + nz * nn0);
                float brx = (float)(cx + rx * rr1 + nx * nn1);
                float bry = (float)cy;
                float brz = (float)(cz2 + rz * rr1 + nz * nn1);
                float tlx = (float)((double)blx + ux * h);
                float tly = (float)((double)bly + uy * h);
                float tlz = (float)((double)blz + uz * h);
                float trx = (float)((double)brx + ux * h);
                float trY = (float)((double)bry + uy * h);
                float trz = (float)((double)brz + uz * h);
                float fnx = (float)(nx * Math.cos(am) - rx * Math.sin(am));
                float fny = (float)(ny * Math.cos(am) - ry * Math.sin(am));
                float fnz = (float)(nz * Math.cos(am) - rz * Math.sin(am));
                float tu0 = (float)((double)u0 + (double)((u1 - u0) * (float)i) / (double)segs);
                float tu1 = (float)((double)u0 + (double)((u1 - u0) * (float)(i + 1)) / (double)segs);
                MediaEngine.vertex(vc, pose, blx, bly, blz, tu0, v1, fnx, fny, fnz);
                MediaEngine.vertex(vc, pose, brx, bry, brz, tu1, v1, fnx, fny, fnz);
                MediaEngine.vertex(vc, pose, trx, trY, trz, tu1, v0, fnx, fny, fnz);
                MediaEngine.vertex(vc, pose, tlx, tly, tlz, tu0, v0, fnx, fny, fnz);
            }
        });
    }

    private static void submitQuad(final Identifier tex, final Vec3 cam, final SubmitNodeCollector out, double ox, double oy, double oz, String facing, String planeRight, double offRight, double offUp, double quadW, double quadH, double planeBack, float u0, float v0, float u1, float v1) {
        double[] b = MediaEngine.basis(facing, planeRight);
        if (b == null) {
            return;
        }
        double rx = b[0];
        double ry = b[1];
        double rz = b[2];
        double ux = b[3];
        double uy = b[4];
        double uz = b[5];
        double nx = b[6];
        double ny = b[7];
        double nz = b[8];
        double bx = Math.floor(ox) + 0.5 + rx * (offRight - 0.5) + ux * (offUp - 0.5) - nx * planeBack - cam.x;
        double by = Math.floor(oy) + 0.5 + ry * (offRight - 0.5) + uy * (offUp - 0.5) - ny * planeBack - cam.y;
        double bz = Math.floor(oz) + 0.5 + rz * (offRight - 0.5) + uz * (offUp - 0.5) - nz * planeBack - cam.z;
        float blx = (float)bx;
        float bly = (float)by;
        float blz = (float)bz;
        float brx = (float)(bx + rx * quadW);
        float bry = (float)(by + ry * quadW);
        float brz = (float)(bz + rz * quadW);
        float tlx = (float)(bx + ux * quadH);
        float tly = (float)(by + uy * quadH);
        float tlz = (float)(bz + uz * quadH);
        float trx = (float)((double)brx + ux * quadH);
        float trY = (float)((double)bry + uy * quadH);
        float trz = (float)((double)brz + uz * quadH);
        float fnx = (float)nx;
        float fny = (float)ny;
        float fnz = (float)nz;
        PoseStack ps = new PoseStack();
        out.submitCustomGeometry(ps, RenderTypes.text(tex), (pose, vc) -> {
            MediaEngine.vertex(vc, pose, blx, bly, blz, u0, v1, fnx, fny, fnz);
            MediaEngine.vertex(vc, pose, brx, bry, brz, u1, v1, fnx, fny, fnz);
            MediaEngine.vertex(vc, pose, trx, trY, trz, u1, v0, fnx, fny, fnz);
            MediaEngine.vertex(vc, pose, tlx, tly, tlz, u0, v0, fnx, fny, fnz);
        });
    }

    // Returns right, up and normal vectors of the plane, or null when they are undefined
    private static double[] basis(String facing, String planeRight) {
        int[] n = FrameGeometry.vec(facing);
        int[] right = FrameGeometry.vec(planeRight == null ? FrameGeometry.defaultRight(facing) : planeRight);
        if (n == null || right == null) {
            return null;
        }
        int ux = n[1] * right[2] - n[2] * right[1];
        int uy = n[2] * right[0] - n[0] * right[2];
        int uz = n[0] * right[1] - n[1] * right[0];
        if (ux == 0 && uy == 0 && uz == 0) {
            return null;
        }
        return new double[]{right[0], right[1], right[2], ux, uy, uz, n[0], n[1], n[2]};
    }

    private static void vertex(VertexConsumer v, PoseStack.Pose p, float x, float y, float z, float u, float vCoord, float nx, float ny, float nz) {
        v.addVertex(p, x, y, z).setColor(255, 255, 255, 255).setUv(u, vCoord).setLight(0xF000F0);
    }

}
