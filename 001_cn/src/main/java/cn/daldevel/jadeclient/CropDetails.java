/*
 * Stores and reads crop growth as a versioned compound inside an item stack's custom data. For
 * vanilla crop blocks, vanilla builds such a stack from the block state. For any stack carrying
 * it, read validates the compound, and line and append turn it into a mature or progress tooltip
 * line.
 */
package cn.daldevel.jadeclient;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import snownee.jade.api.ITooltip;
import snownee.jade.api.JadeIds;

final class CropDetails {
    static final String TAG = "daldevel:jade_crop";

    record Growth(int stage, int stages, boolean mature) {}

    static Growth read(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Only format version 1 is accepted; a missing compound or version yields null.
        if (!(root.get(TAG) instanceof CompoundTag crop) || crop.getIntOr("version", 0) != 1) return null;
        int stage = crop.getIntOr("stage", 0), stages = crop.getIntOr("stages", 0);
        boolean mature = crop.getBooleanOr("mature", false);
        // Rejects stage below 1, stage above stages, more than 64 stages, and a mature flag whose
        // stage is not the last. For example, stage 3 of 2, or mature at 5 of 8, yields null.
        if (stage < 1 || stages < stage || stages > 64 || (mature && stage != stages)) return null;
        return new Growth(stage, stages, mature);
    }

    static Component line(ItemStack stack) {
        Growth growth = read(stack);
        if (growth == null) return null;
        return growth.mature()
            ? Component.translatable("daldevel.jade.crop.mature").withStyle(ChatFormatting.GREEN)
            : Component.translatable("daldevel.jade.crop.progress", growth.stage(), growth.stages());
    }

    static void append(ITooltip tip, ItemStack stack) {
        Component line = line(stack);
        // Uses Jade's own crop-progress id for this line.
        if (line != null) tip.add(line, JadeIds.MC_CROP_PROGRESS);
    }

    static ItemStack vanilla(BlockState state) {
        if (!(state.getBlock() instanceof CropBlock crop)) return null;
        // The default instance is copied before its name and custom data are changed.
        ItemStack stack = crop.asItem().getDefaultInstance().copy();
        if (stack.isEmpty()) return null;
        // Age counts from zero, so a crop with ages 0–7 shows stages 1–8.
        int age = crop.getAge(state), max = crop.getMaxAge(), stage = age + 1, stages = max + 1;
        if (state.is(Blocks.CARROTS) || state.is(Blocks.POTATOES)) {
            // Carrots and potatoes with ages 0–7 collapse to four stages: 0–1 → 1, 2–3 → 2, 4–6 →
            // 3, 7 → 4.
            stage = age == max ? 4 : age < 2 ? 1 : age < 4 ? 2 : 3;
            stages = 4;
        }
        // The tooltip item is named after the crop block itself, not any custom name.
        stack.remove(DataComponents.CUSTOM_NAME);
        stack.set(DataComponents.ITEM_NAME, crop.getName());
        CompoundTag cropTag = new CompoundTag();
        cropTag.putInt("version", 1);
        cropTag.putInt("stage", stage);
        cropTag.putInt("stages", stages);
        // Mature is set only at max age, where stage equals stages in both branches, so read
        // accepts what this writes.
        cropTag.putBoolean("mature", age == max);
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.put(TAG, cropTag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }
}
