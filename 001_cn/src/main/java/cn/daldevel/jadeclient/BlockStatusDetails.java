/*
 * Builds extra Jade tooltip lines from a block state and the item stack that stands for it. A
 * faucet on/off line comes from a versioned custom-data compound. Composter progress comes from
 * the vanilla LEVEL property, but only for stacks that carry no CraftEngine id and are not
 * furniture.
 */
package cn.daldevel.jadeclient;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;

import snownee.jade.api.ITooltip;

final class BlockStatusDetails {
    /**
     * Tag under which the compost line is added, so Jade can identify that line.
     */
    static final Identifier COMPOST = Identifier.fromNamespaceAndPath("daldevel_jade_compat", "compost_progress");

    static Component faucet(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing id reads as the empty string, which never equals the faucet id, so unmarked
        // stacks yield no line.
        if (!root.getStringOr("craftengine:id", "").equals("supplementaries:faucet")) return null;
        // Needs format version 1 and an explicit open key, so a missing flag gives no line instead
        // of a misleading "off".
        if (!(root.get("daldevel:jade_faucet") instanceof CompoundTag faucet)
            || faucet.getIntOr("version", 0) != 1 || !faucet.contains("open")) return null;
        boolean open = faucet.getBooleanOr("open", false);
        MutableComponent state = Component.translatable("daldevel.jade.state." + (open ? "on" : "off"))
            .withStyle(open ? ChatFormatting.GREEN : ChatFormatting.RED);
        return Component.translatable("daldevel.jade.state", state);
    }

    static Component compost(BlockState state, ItemStack stack) {
        if (!state.is(Blocks.COMPOSTER) || stack == null || stack.isEmpty()) return null;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Stacks marked with a CraftEngine id or recognised as furniture get no composter line,
        // even when the block state is a composter.
        if (!root.getStringOr("craftengine:id", "").isBlank()
            || FurnitureTargets.furniture(stack)) return null;
        int level = state.getValue(ComposterBlock.LEVEL);
        // Level 8 shows "ready" and level 7 shows "processing"; any other level shows a fraction
        // over 7, e.g. level 3 becomes 3/7.
        if (level == 8) {
            return Component.translatable("daldevel.jade.compost.ready").withStyle(ChatFormatting.GREEN);
        }
        if (level == 7) {
            return Component.translatable("daldevel.jade.compost.processing");
        }
        return Component.translatable("daldevel.jade.compost.progress", level, 7);
    }

    /**
     * Returns true only when a line was actually added, so callers can tell whether compost
     * information was shown.
     */
    static boolean appendCompost(ITooltip tip, BlockState state, ItemStack stack) {
        Component line = compost(state, stack);
        if (line != null) tip.add(line, COMPOST);
        return line != null;
    }
}
