// Stand-in for Minecraft's Items: the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = get("air");
    public static final Item FURNACE = get("furnace");
    public static final Item SMOKER = get("smoker");
    public static final Item CAMPFIRE = get("campfire");
    public static final Item SOUL_CAMPFIRE = get("soul_campfire");
    public static final Item BLAST_FURNACE = get("blast_furnace");
    public static final Item BOWL = get("bowl");
    public static final Item WHEAT = get("wheat");
    public static final Item CRAFTING_TABLE = get("crafting_table");

    private static Item get(String name) {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(name));
    }

    private Items() {
    }
}
