// Stand-in for Minecraft's OptionInstance: one option of the options screens, its caption, value and change hook.
package net.minecraft.client;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class OptionInstance<T> {
    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        T validate(T value);
    }

    public enum UnitDouble implements ValueSet<Double> {
        INSTANCE;

        @Override
        public Double validate(Double value) {
            // Values outside 0 to 1 are clamped here; Minecraft's UnitDouble rejects them and the
            // option keeps its value.
            return value == null || value.isNaN() ? null : Math.clamp(value, 0.0D, 1.0D);
        }
    }

    private final Component caption;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    public void set(T value) {
        T valid = values.validate(value);
        if (valid == null || valid.equals(this.value)) return;
        this.value = valid;
        onValueUpdate.accept(valid);
    }
}
