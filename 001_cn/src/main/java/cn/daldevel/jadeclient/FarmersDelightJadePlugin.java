/*
 * Hooks into Jade on the client to change what it inspects and how the tooltip looks, but only
 * while ServerScope reports active. A ray-trace callback picks the target. It binds the level in
 * JadeState and requests details for native block targets. It prefers a furniture accessor from
 * FurnitureTargets, and otherwise attaches a representative item looked up in JadeState to the
 * block or entity accessor. Presentation callbacks rename the mod shown for items whose
 * custom-data id has a listed namespace, and prune or replace Jade's built-in lines for furniture,
 * farmer-related blocks and crops.
 */
package cn.daldevel.jadeclient;

import com.renroren.mcvaddon.ServerScope;

import java.util.Collections;
import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

import snownee.jade.api.Accessor;
import snownee.jade.api.AccessorImpl;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.WailaPlugin;

@WailaPlugin("daldevel_client")
public final class FarmersDelightJadePlugin implements IWailaPlugin {

    private static final int CALLBACK_PRIORITY = 10000;
    /**
     * The largest possible int, so this tooltip callback gets the highest priority value Jade can
     * be given.
     */
    private static final int TOOLTIP_CALLBACK_PRIORITY = Integer.MAX_VALUE;
    private static final String FARMER_MOD_NAME = "Farmer's Delight";
    /**
     * Matched against the text before the first colon of the custom-data id tag. Membership
     * decides both the mod-name override and whether a block counts as farmer-related in the
     * tooltip callback.
     */
    private static final java.util.Set<String> FARMER_RELATED_NAMESPACES = java.util.Set.of(
            "farmersdelight",
            "cratedelight",
            "corn_delight",
            "displaydelight",
            "casualness_delight",
            "oceansdelight",
            "endsdelight",
            "vintagedelight",
            "kaleidoscopecookery",
            "kaleidoscope_tavern",
            "supplementaries",
            "daldevel_books"
    );

    /**
     * Jade component ids stripped from the tooltip of furniture and farmer-related targets.
     */
    private static final java.util.Set<Identifier> CARRIER_ONLY_COMPONENTS = java.util.Set.of(
            JadeIds.MC_BEEHIVE,
            JadeIds.MC_BREWING_STAND,
            JadeIds.MC_CAMPFIRE,
            JadeIds.MC_COMMAND_BLOCK,
            JadeIds.MC_CROP_PROGRESS,
            JadeIds.MC_ENCHANTMENT_POWER,
            JadeIds.MC_FURNACE,
            JadeIds.MC_HOPPER_LOCK,
            JadeIds.MC_JUKEBOX,
            JadeIds.MC_LECTERN,
            JadeIds.MC_NOTE_BLOCK,
            JadeIds.MC_REDSTONE,
            JadeIds.MC_SHELF,
            JadeIds.MC_TNT_STABILITY,
            JadeIds.MC_TOTAL_ENCHANTMENT_POWER,
            JadeIds.MC_WAXED
    );

    /**
     * Built once at class load. It includes the sulfur cube id only when the loaded JadeIds
     * exposes such a field.
     */
    private static final java.util.Set<Identifier> CARRIER_COMPONENTS = carrierComponents();

    /**
     * An insertion-ordered set collects the ids, then Set.copyOf returns an unmodifiable set. A
     * null sulfur id is skipped because Set.copyOf rejects null elements.
     */
    private static java.util.Set<Identifier> carrierComponents() {
        java.util.LinkedHashSet<Identifier> components =
                new java.util.LinkedHashSet<>();
        Collections.addAll(components, CARRIER_ONLY_COMPONENTS.toArray(Identifier[]::new));
        Identifier sulfur = jadeId("MC_SULFUR_CUBE");
        if (sulfur != null) components.add(sulfur);
        return java.util.Set.copyOf(components);
    }

    /**
     * Reads a public static JadeIds field by name through reflection, so an id absent from the
     * loaded Jade yields null instead of a link error. Callers skip or filter those nulls.
     */
    private static Identifier jadeId(String name) {
        try {
            return (Identifier) JadeIds.class.getField(name).get(null);
        } catch (ReflectiveOperationException unavailable) {
            return null;
        }
    }

    /**
     * Sets the accessor's server-side representative item reflectively. Any reflective failure
     * leaves the accessor unchanged.
     */
    private static void represent(AccessorImpl<?> impl, ItemStack stack) {
        try {
            impl.getClass().getMethod("setServersideRep", ItemStack.class).invoke(impl, stack);
        } catch (ReflectiveOperationException ignored) {
            // Jade versions without this method keep their own representation.
        }
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // When ServerScope is inactive, the accessor Jade computed passes through untouched.
        // Otherwise the current native block target is looked up, and both are handed to
        // resolveTarget.
        registration.addRayTraceCallback(CALLBACK_PRIORITY, (hitResult, accessor, lastAccessor) -> {
            if (!ServerScope.active()) {
                return accessor;
            }
            BlockAccessor nativeAccessor = NativeBlockTargets.current(registration, accessor);
            return resolveTarget(registration, accessor, nativeAccessor);
        });
        registerPresentation(registration);
    }

    /**
     * The world is bound first because a change of level clears the cached targets that the
     * lookups below read. A furniture hit wins outright. Otherwise the selected block or entity
     * accessor may be given a representative item, and the selected accessor is returned whether
     * or not one was found.
     */
    static Accessor<?> resolveTarget(IWailaClientRegistration registration, Accessor<?> accessor,
                                     BlockAccessor nativeAccessor) {
        // Uses the native block accessor's level when there is one, else the incoming accessor's
        // level.
        JadeState.bindWorld(nativeAccessor == null ? accessor.getLevel() : nativeAccessor.getLevel());
        if (nativeAccessor != null) {
            JadeTargetRequests.request(nativeAccessor);
        }
        Accessor<?> selected = NativeBlockTargets.select(registration, accessor, nativeAccessor);
        BlockAccessor furniture = FurnitureTargets.accessor(registration, selected.getHitResult());
        if (furniture != null) {
            return furniture;
        }
        if (selected instanceof BlockAccessor blockAccessor
                && selected instanceof AccessorImpl<?> blockImpl) {
            // The earlier request only covered a native accessor; without one, the selected block
            // is requested here instead.
            if (nativeAccessor == null) {
                JadeTargetRequests.request(blockAccessor);
            }
            int stateId = Block.getId(blockAccessor.getBlockState());
            Identifier blockId = BuiltInRegistries.BLOCK.getKey(blockAccessor.getBlockState().getBlock());
            // Vanilla copper blocks use only the exact position-and-state target, never the
            // state-id mapping table. When nothing is found they fall back to their own default
            // item. Example: minecraft:exposed_copper qualifies.
            boolean vanillaCopper = isMinecraftCopper(blockId);
            ItemStack rawTarget = vanillaCopper
                    ? JadeState.target(blockAccessor.getPosition(), stateId)
                    : JadeState.mapped(blockAccessor.getPosition(), stateId);
            // The cached stack is copied before being handed to Jade, so Jade never holds the
            // cache's own instance.
            if (rawTarget != null && !rawTarget.isEmpty()) {
                represent(blockImpl, rawTarget.copy());
            } else if (CropDetails.vanilla(blockAccessor.getBlockState()) instanceof ItemStack crop) {
                represent(blockImpl, crop);
            } else if (vanillaCopper) {
                ItemStack fallback = blockAccessor.getBlockState().getBlock().asItem().getDefaultInstance();
                // An empty default item, as from a block with no item form, is not set.
                if (!fallback.isEmpty()) represent(blockImpl, fallback);
            }
        } else if (selected instanceof EntityAccessor entityAccessor
                && selected instanceof AccessorImpl<?> entityImpl) {
            // Entities are matched by their network id. An absent or expired entry leaves the
            // accessor as it is.
            ItemStack raw = JadeState.entity(entityAccessor.getRawEntity().getId());
            if (raw != null && !raw.isEmpty()) represent(entityImpl, raw.copy());
        }
        return selected;
    }

    private static void registerPresentation(IWailaClientRegistration registration) {
        // Returning null keeps Jade's own mod name. farmersdelight and cratedelight fall to the
        // default FARMER_MOD_NAME, while supplementaries and daldevel_books share one display
        // name.
        registration.addItemModNameCallback(CALLBACK_PRIORITY, stack -> {
            if (!ServerScope.active()) return null;
            String namespace = farmerRelatedNamespace(stack);
            if (namespace == null) return null;
            return switch (namespace) {
                case "corn_delight" -> "Corn Delight";
                case "displaydelight" -> "Display Delight";
                case "casualness_delight" -> "Casualness Delight";
                case "oceansdelight" -> "Ocean's Delight";
                case "endsdelight" -> "End's Delight";
                case "vintagedelight" -> "Vintage Delight";
                case "kaleidoscopecookery" -> "Kaleidoscope Cookery";
                case "kaleidoscope_tavern" -> "Kaleidoscope Tavern";
                case "supplementaries", "daldevel_books" -> "Supplementaries";
                default -> FARMER_MOD_NAME;
            };
        });

        registration.addTooltipCollectedCallback(TOOLTIP_CALLBACK_PRIORITY, (tooltip, accessor) -> {
            if (!ServerScope.active()) return;
            // Detail lines are added before the furniture check. They survive the removals below,
            // because those remove only Jade component ids.
            FurnitureTargets.details(tooltip.getTooltip(), accessor.getPickedResult());
            // Furniture is marked by a boolean flag in the item's custom data. For furniture, the
            // carrier lines plus the progress, tool, registry and debug lines that exist in this
            // Jade are removed, the progress box is cleared and the size is recomputed.
            if (FurnitureTargets.furniture(accessor.getPickedResult())) {
                CARRIER_COMPONENTS.forEach(tooltip.getTooltip()::remove);
                java.util.stream.Stream.of(
                                "MC_BREAKING_PROGRESS", "MC_HARVEST_TOOL", "MC_SHOW_UNBREAKABLE", "DEBUG_REGISTRY_NAME",
                                "DEBUG_SPECIAL_REGISTRY_NAME", "DEBUG_BLOCK_PROPERTIES", "DEBUG_BLOCK_STATES", "DEBUG_LOOT_TABLE")
                        .map(FarmersDelightJadePlugin::jadeId).filter(Objects::nonNull)
                        .forEach(tooltip.getTooltip()::remove);
                tooltip.clearBoxProgress();
                tooltip.updateSize();
                return;
            }
            // Entity targets need no further change.
            if (!(accessor instanceof BlockAccessor blockAccessor)) return;

            int stateId = Block.getId(blockAccessor.getBlockState());
            ItemStack mappedTarget = JadeState.mapped(blockAccessor.getPosition(), stateId);
            // Compost lines are appended for every block target. The returned flag only decides
            // whether a resize is needed on the non-farmer path.
            boolean compostLinesAdded = BlockStatusDetails.appendCompost(
                    tooltip.getTooltip(),
                    blockAccessor.getBlockState(),
                    accessor.getPickedResult()
            );
            // A block counts as farmer-related if the picked item's namespace is listed or the
            // position and state lookup found a representative item.
            boolean farmerRelatedTarget = isFarmerRelatedItem(accessor.getPickedResult())
                    || (mappedTarget != null && !mappedTarget.isEmpty());

            if (!farmerRelatedTarget) {
                // For other blocks, a crop that CropDetails can read replaces Jade's own crop
                // progress line.
                if (CropDetails.read(accessor.getPickedResult()) != null) {
                    tooltip.getTooltip().remove(JadeIds.MC_CROP_PROGRESS);
                    CropDetails.append(tooltip.getTooltip(), accessor.getPickedResult());
                    tooltip.updateSize();
                } else if (compostLinesAdded) {
                    tooltip.updateSize();
                }
                return;
            }

            // Farmer-related blocks lose all carrier lines and always get crop lines appended.
            CARRIER_COMPONENTS.forEach(tooltip.getTooltip()::remove);
            CropDetails.append(tooltip.getTooltip(), accessor.getPickedResult());
            tooltip.updateSize();
        });
    }

    /**
     * Example: minecraft:waxed_copper_block matches; minecraft:stone and copper blocks outside the
     * minecraft namespace do not.
     */
    private static boolean isMinecraftCopper(Identifier id) {
        return id != null && "minecraft".equals(id.getNamespace()) && id.getPath().contains("copper");
    }

    private static boolean isFarmerRelatedItem(ItemStack stack) {
        return farmerRelatedNamespace(stack) != null;
    }

    /**
     * Returns the listed namespace or null. Example: an id of corn_delight:corn yields
     * corn_delight. A value with no colon or a leading colon (index below 1) yields null, as does
     * a missing or non-string tag.
     */
    private static String farmerRelatedNamespace(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return null;
        if (customData.copyTag().get("craftengine:id") instanceof StringTag tag) {
            String value = tag.value();
            int colon = value.indexOf(':');
            if (colon <= 0) return null;
            String namespace = value.substring(0, colon);
            return FARMER_RELATED_NAMESPACES.contains(namespace) ? namespace : null;
        }
        return null;
    }
}
