// Stand-in for Minecraft's DataComponentPatch: the components a stack sets (or removes) against its item's defaults.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Optional<?>> changes;

    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = Map.copyOf(changes);
    }

    public DataComponentPatch forget(Predicate<DataComponentType<?>> drop) {
        Map<DataComponentType<?>, Optional<?>> kept = new LinkedHashMap<>(changes);
        kept.keySet().removeIf(drop);
        return new DataComponentPatch(kept);
    }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch other && changes.equals(other.changes); }

    @Override public int hashCode() { return changes.hashCode(); }

    @Override public String toString() { return changes.toString(); }
}
