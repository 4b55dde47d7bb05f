// Stand-in for Minecraft's Item: one kind of item (its id is its key in BuiltInRegistries.ITEM).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    @Override public Item asItem() { return this; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /**
     * Always 64; the game's varies per item.
     */
    public int getDefaultMaxStackSize() { return 64; }

    /** What a tooltip is built with (the registries); the stand-in host has one set. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
