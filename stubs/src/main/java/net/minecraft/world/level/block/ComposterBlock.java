// Stand-in for Minecraft's ComposterBlock: its fill level 0..8 (8 = bone meal ready).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class ComposterBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 8);

    public ComposterBlock() {
        super(LEVEL);
    }
}
