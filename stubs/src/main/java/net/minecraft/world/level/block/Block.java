// Stand-in for Minecraft's Block: a kind of block with its states (each state gets the next global id); its item is
// the item with the same id.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class Block implements ItemLike {
    private static final List<BlockState> BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new HashMap<>();
    private final List<BlockState> states = new ArrayList<>();

    public Block(IntegerProperty... properties) {
        List<Map<IntegerProperty, Integer>> combinations = new ArrayList<>(List.of(Map.of()));
        for (IntegerProperty property : properties) {
            List<Map<IntegerProperty, Integer>> next = new ArrayList<>();
            for (Map<IntegerProperty, Integer> values : combinations)
                for (int v = property.min(); v <= property.max(); v++) {
                    Map<IntegerProperty, Integer> with = new HashMap<>(values);
                    with.put(property, v);
                    next.add(with);
                }
            combinations = next;
        }
        synchronized (BY_ID) {
            for (Map<IntegerProperty, Integer> values : combinations) {
                BlockState state = new BlockState(this, values);
                states.add(state);
                IDS.put(state, BY_ID.size());
                BY_ID.add(state);
            }
        }
    }

    public BlockState defaultBlockState() { return states.getFirst(); }

    public static int getId(BlockState state) {
        synchronized (BY_ID) {
            return state == null ? 0 : IDS.getOrDefault(state, 0);
        }
    }

    public BlockState stateWith(BlockState from, IntegerProperty property, int value) {
        if (value < property.min() || value > property.max() || !from.values().containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property.name() + " to " + value + " on " + this);
        for (BlockState state : states)
            if (state.values().get(property) == value && state.values().entrySet().stream()
                    .allMatch(e -> e.getKey() == property || e.getValue().equals(from.values().get(e.getKey()))))
                return state;
        throw new IllegalStateException();
    }

    @Override
    public Item asItem() {
        return BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this));
    }

    public MutableComponent getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
