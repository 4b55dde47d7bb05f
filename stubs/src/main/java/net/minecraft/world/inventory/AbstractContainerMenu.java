// Stand-in for Minecraft's AbstractContainerMenu: an open menu's slots, the stack on the cursor and its state id.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The player's main inventory (container slots 9-35), then the hotbar (0-8), as the game's menus add them. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, left + (i % 9) * 18, top + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, left + i * 18, top + 58));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    /**
     * Always 0 here; the game's menus increment it on changes.
     */
    public int getStateId() { return stateId; }
}
