// Stand-in for Minecraft's NBT Tag: one value of an NBT tree.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
