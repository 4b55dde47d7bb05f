// Stand-in for Minecraft's ItemStackTemplate: an immutable description of a stack (item, count, components).
package net.minecraft.world.item;

public record ItemStackTemplate(ItemStack stack) {
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack");
        return new ItemStackTemplate(stack.copy());
    }

    public ItemStack create() { return stack.copy(); }
}
