// Stand-in for Minecraft's SlotDisplay: what one recipe slot shows (nothing, a stack, an item, or several).
package net.minecraft.world.item.crafting.display;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;

public interface SlotDisplay {
    /** The stacks the slot cycles through. */
    List<ItemStack> resolveForStacks();

    static SlotDisplay of(Ingredient ingredient) {
        List<SlotDisplay> items = ingredient.items().stream().<SlotDisplay>map(ItemSlotDisplay::new).toList();
        return items.size() == 1 ? items.getFirst() : new Composite(items);
    }

    record Empty() implements SlotDisplay {
        public static final Empty INSTANCE = new Empty();

        @Override public List<ItemStack> resolveForStacks() { return List.of(); }
    }

    record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {
        @Override public List<ItemStack> resolveForStacks() { return List.of(stack.create()); }
    }

    record ItemSlotDisplay(Item item) implements SlotDisplay {
        @Override public List<ItemStack> resolveForStacks() { return List.of(new ItemStack(item)); }
    }

    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override public List<ItemStack> resolveForStacks() {
            return contents.stream().flatMap(display -> display.resolveForStacks().stream()).toList();
        }
    }
}
