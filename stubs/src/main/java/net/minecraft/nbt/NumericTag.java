// Stand-in for Minecraft's numeric NBT tags (byte, int, double, ... in one: the stand-in keeps the number as given).
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override public Tag copy() { return this; }

    /**
     * Compares by value, so byte 1 equals int 1, unlike the game's typed tags.
     */
    @Override public boolean equals(Object o) {
        return o instanceof NumericTag other && value.doubleValue() == other.value.doubleValue();
    }

    @Override public int hashCode() { return Double.hashCode(value.doubleValue()); }
}
