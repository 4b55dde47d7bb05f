// Stand-in for Minecraft's Inventory: the player's 36 slots (0-8 hotbar, 9-35 main), armour and offhand.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {
    public final Player player;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }
}
