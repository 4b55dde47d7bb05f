// Stand-in for Minecraft's BuiltInRegistries: the item and block registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>("air", id -> new Item(), null);
    public static final Registry<Block> BLOCK = new Registry<>("air", id -> new Block(), () -> Blocks.AIR.hashCode());

    private BuiltInRegistries() {
    }
}
