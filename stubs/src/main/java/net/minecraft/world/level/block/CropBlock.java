// Stand-in for Minecraft's CropBlock: a crop with an age 0..7 whose item is its seed.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);
    private final String seed;

    public CropBlock(String seed) {
        super(AGE);
        this.seed = seed;
    }

    public int getAge(BlockState state) { return state.getValue(AGE); }

    public int getMaxAge() { return 7; }

    @Override
    public Item asItem() { return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(seed)); }
}
