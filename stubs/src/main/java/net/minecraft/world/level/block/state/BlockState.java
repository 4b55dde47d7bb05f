// Stand-in for Minecraft's BlockState: one block with one value for each of its properties; the id is global.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class BlockState {
    private final Block block;
    private final Map<IntegerProperty, Integer> values;

    public BlockState(Block block, Map<IntegerProperty, Integer> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean isAir() { return block == Blocks.AIR; }

    public Integer getValue(IntegerProperty property) {
        Integer value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property.name() + " of " + block);
        return value;
    }

    public BlockState setValue(IntegerProperty property, int value) {
        return block.stateWith(this, property, value);
    }

    public Map<IntegerProperty, Integer> values() { return values; }

    @Override public String toString() { return block + "" + values; }
}
