// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names (others are made when first named).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block BARRIER = register("barrier", new Block());
    public static final Block COMPOSTER = register("composter", new ComposterBlock());
    public static final Block WHEAT = register("wheat", new CropBlock("wheat_seeds"));
    public static final Block CARROTS = register("carrots", new CropBlock("carrot"));
    public static final Block POTATOES = register("potatoes", new CropBlock("potato"));

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
    }

    private Blocks() {
    }
}
