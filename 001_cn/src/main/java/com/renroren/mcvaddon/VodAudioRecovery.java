/*
 * When a backend is paused and its buffered timeline ends more than a quarter second before its
 * media clock, its own flush is invoked through reflection. The paused, timeline and mediaClock
 * fields, the timeline's tailSeconds and the backend's flush are looked up once per concrete class
 * and made accessible. Lookup or call failures surface as IllegalStateException.
 */
package com.renroren.mcvaddon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.DoubleSupplier;

/** Flushes a paused PCM backend whose buffered timeline has fallen behind its media clock. */
public final class VodAudioRecovery {
    private VodAudioRecovery() {
    }

    private record Access(Field paused, Field timeline, Field clock, Method tail, Method flush) {
    }

    /**
     * Members are looked up with getDeclared*, so they must be declared on the backend's exact
     * runtime class and not on a superclass.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            try {
                Field paused = type.getDeclaredField("paused");
                Field timeline = type.getDeclaredField("timeline");
                Field clock = type.getDeclaredField("mediaClock");
                // tailSeconds is looked up on the declared type of the timeline field, not on the
                // runtime class of its value.
                Method tail = timeline.getType().getDeclaredMethod("tailSeconds");
                Method flush = type.getDeclaredMethod("flush");
                paused.setAccessible(true);
                timeline.setAccessible(true);
                clock.setAccessible(true);
                tail.setAccessible(true);
                flush.setAccessible(true);
                return new Access(paused, timeline, clock, tail, flush);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("PCM recovery ABI", exception);
            }
        }
    };

    /**
     * The backend must be non-null. The method returns without action when the backend is not
     * paused, the clock is not a DoubleSupplier, or the timeline is null.
     */
    public static void beforeWrite(Object backend) {
        Access access = ACCESS.get(backend.getClass());
        try {
            if (!access.paused.getBoolean(backend)) {
                return;
            }
            Object rawClock = access.clock.get(backend);
            Object timeline = access.timeline.get(backend);
            if (!(rawClock instanceof DoubleSupplier clock) || timeline == null) {
                return;
            }
            double local = clock.getAsDouble();
            double tail = ((Number) access.tail.invoke(timeline)).doubleValue();
            // NaN or infinite values never flush. For example, with the clock at 10.0, a tail of
            // 9.7 flushes because it is below 9.75, while 9.8 does not.
            if (Double.isFinite(local) && Double.isFinite(tail) && tail < local - 0.25) {
                access.flush.invoke(backend);
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("PCM recovery failed", exception);
        }
    }
}
