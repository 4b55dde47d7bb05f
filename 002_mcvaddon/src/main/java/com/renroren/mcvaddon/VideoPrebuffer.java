package com.renroren.mcvaddon;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * Decodes the frames from a target time until a given span is buffered: the first one is handed on at once
 * (so the screen shows the target frame while the rest decodes), all of them are kept in the window.
 */
public final class VideoPrebuffer {
    private VideoPrebuffer() {}

    public static final class Window implements AutoCloseable {
        public final Deque<Frame> frames = new ArrayDeque<>();
        public double seconds;
        public boolean eof;

        @Override
        public void close() {
            while (!frames.isEmpty()) frames.removeFirst().close();
        }
    }

    public static Window decode(FFmpegFrameGrabber grabber, double target, double seconds, BooleanSupplier cancelled,
            Consumer<Frame> onFrame, boolean allowSeek) throws InterruptedException {
        Window window = new Window();
        double fps = grabber.getVideoFrameRate();
        // An unknown or zero rate falls back to 30 fps, i.e. 1/30 ≈ 0.0333 s per frame.
        double frameSeconds = 1.0 / (Double.isFinite(fps) && fps > 0 ? fps : 30.0);
        try {
            // Seeks only when the grabber is more than half a frame away, e.g. over 16.7 ms at 30
            // fps. Negative targets seek to 0.
            if (allowSeek && Math.abs(grabber.getTimestamp() / 1_000_000.0 - target) > frameSeconds / 2)
                grabber.setVideoTimestamp((long) (Math.max(0.0, target) * 1_000_000.0));
            while (true) {
                if (cancelled.getAsBoolean()) throw new InterruptedException("prebuffer cancelled");
                Frame frame = grabber.grabImage();
                MediaReadScope.check();
                if (frame == null) {
                    // End of stream: the window may hold less than the requested span, or no
                    // frames at all.
                    window.eof = true;
                    break;
                }
                double pts = frame.timestamp / 1_000_000.0;
                // Without seeking, every frame is kept, even ones before the target.
                if (pts + frameSeconds / 2 < target && allowSeek) continue;
                Frame kept = frame.clone();
                // The callback gets the same object the window keeps, so a later failure closes
                // that frame too.
                if (window.frames.isEmpty()) onFrame.accept(kept);
                window.frames.addLast(kept);
                // Span from the target to the end of the last frame, e.g. target 10, pts 10.5 at
                // 30 fps gives 0.533.
                window.seconds = Math.max(0.0, pts + frameSeconds - target);
                if (window.seconds >= seconds) break;
            }
            return window;
        } catch (InterruptedException e) {
            // Every failure path closes the window, so no decoded frame outlives an exception.
            window.close();
            throw e;
        } catch (java.io.InterruptedIOException e) {
            window.close();
            throw new InterruptedException(e.getMessage());
        } catch (Exception e) {
            window.close();
            throw new IllegalStateException("prebuffer failed: " + e, e);
        }
    }
}
