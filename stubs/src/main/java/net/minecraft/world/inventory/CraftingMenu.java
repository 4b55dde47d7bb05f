// Stand-in for Minecraft's CraftingMenu (crafting table): result 0, 3x3 grid 1-9, inventory 10-45.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId, Inventory inventory) {
        super(MenuType.CRAFTING, containerId);
        // Plain slot; the game's result slot crafts.
        addSlot(new Slot(new SimpleContainer(1), 0, 124, 35));
        SimpleContainer grid = new SimpleContainer(9);
        for (int i = 0; i < 9; i++) addSlot(new Slot(grid, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        addStandardInventorySlots(inventory, 8, 84);
    }
}
