// Stand-in for Minecraft's MenuType: the kind of a menu the server opens.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("generic_9x3");
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>("crafting");
    private final String name;

    private MenuType(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
