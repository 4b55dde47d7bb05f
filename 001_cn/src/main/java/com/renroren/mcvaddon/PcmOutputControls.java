/*
 * Scales interleaved 16-bit little-endian stereo PCM in place by per-channel spatial gains and the
 * global volume from McvAudioSettings.pcmGain(). bind() stores a gains object in a sink's
 * mcvOutputSpatial field. apply() reads gains().left() and right() from such an object on each
 * call. Reflective members are looked up once per class through ClassValue caches, and failures
 * surface as IllegalStateException.
 */
package com.renroren.mcvaddon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public final class PcmOutputControls {
    private PcmOutputControls() {}
    private static final ClassValue<Field> SINK_SPATIAL = new ClassValue<>() {
        protected Field computeValue(Class<?> type) {
            try {
                Field field = type.getDeclaredField("mcvOutputSpatial");
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("PCM output binding ABI", error);
            }
        }
    };
    private static final ClassValue<Method> SPATIAL_GAINS = new ClassValue<>() {
        protected Method computeValue(Class<?> type) {
            try {
                Method method = type.getDeclaredMethod("gains");
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("PCM spatial gains ABI", error);
            }
        }
    };
    private record GainAccess(Method left, Method right) {}
    private static final ClassValue<GainAccess> GAIN_ACCESS = new ClassValue<>() {
        protected GainAccess computeValue(Class<?> type) {
            try {
                Method left = type.getDeclaredMethod("left");
                Method right = type.getDeclaredMethod("right");
                left.setAccessible(true);
                right.setAccessible(true);
                return new GainAccess(left, right);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("PCM stereo gains ABI", error);
            }
        }
    };
    /**
     * Reflective failures are rethrown as unchecked exceptions.
     */
    public static void bind(Object sink, Object gains) {
        try {
            SINK_SPATIAL.get(sink.getClass()).set(sink, gains);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("PCM output binding failed", error);
        }
    }
    /**
     * Without gains, both channels start at 1.0 before the volume factor is applied. Absolute get
     * and put leave the buffer's position and limit unchanged, and the same buffer is returned.
     * Stopping at limit - 3 touches only whole 4-byte frames, so a trailing partial frame is left
     * as is.
     */
    public static ByteBuffer apply(ByteBuffer bytes, Object gains) {
        if (bytes == null) return null;
        double left = 1.0, right = 1.0;
        if (gains != null) try {
            Object current = SPATIAL_GAINS.get(gains.getClass()).invoke(gains);
            GainAccess access = GAIN_ACCESS.get(current.getClass());
            left = ((Number) access.left.invoke(current)).doubleValue();
            right = ((Number) access.right.invoke(current)).doubleValue();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("PCM spatial controls failed", error);
        }
        double volume = McvAudioSettings.pcmGain();
        left *= volume;
        right *= volume;
        for (int index = bytes.position(), end = bytes.limit() - 3; index < end; index += 4) {
            scale(bytes, index, left);
            scale(bytes, index + 2, right);
        }
        return bytes;
    }
    /**
     * Rebuilds the signed sample from the low byte and the sign-extending high byte, then scales
     * and clamps it to the short range. Example: bytes 0x00, 0x40 are 16384; gain 2.5 gives 40960,
     * which is clamped to 32767 and written as 0xFF, 0x7F.
     */
    private static void scale(ByteBuffer bytes, int index, double gain) {
        int sample = (short) ((bytes.get(index) & 0xff) | (bytes.get(index + 1) << 8));
        int scaled = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
                Math.round(sample * gain)));
        bytes.put(index, (byte) scaled);
        bytes.put(index + 1, (byte) (scaled >> 8));
    }
}
