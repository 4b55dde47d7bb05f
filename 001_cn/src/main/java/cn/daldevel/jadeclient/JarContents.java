/*
 * Recognises supplementaries jar items from the craftengine:id string in their custom data and
 * turns the fluid and fill level into text. parse checks the id, contents reads it from a stack,
 * line builds the one-line summary used by the tooltip hook, and jadeLines adds potion effect
 * lines under it for Jade.
 */
package cn.daldevel.jadeclient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

final class JarContents {
    static record Contents(String fluid, int units) {
    }

    /**
     * Splits at the last underscore, so "supplementaries:jar_powder_snow_6" gives fluid
     * "powder_snow" and 6 units. The fluid must be one of eight names and the units must be 1 to
     * 12. Powder snow must also come in multiples of 3, so "_4" is rejected. The bare
     * "supplementaries:jar" id means an empty jar with 0 units.
     */
    static Contents parse(String id){
        if (id.equals("supplementaries:jar")) return new Contents("empty", 0);
        if (!id.startsWith("supplementaries:jar_")) return null;
        String value = id.substring("supplementaries:jar_".length());
        int separator = value.lastIndexOf('_');
        // Rejects a suffix that has no underscore, or whose only underscore is the first
        // character, because then there is no fluid name before the count.
        if (separator <= 0) return null;
        try {
            String fluid = value.substring(0, separator);
            int units = Integer.parseInt(value.substring(separator + 1));
            if (!Set.of("water", "lava", "milk", "powder_snow", "honey", "dragon_breath",
                    "potion", "experience").contains(fluid) || units < 1 || units > 12) return null;
            if (fluid.equals("powder_snow") && units % 3 != 0) return null;
            return new Contents(fluid, units);
        } catch (NumberFormatException unused) {
            return null;
        }
    }

    static Contents contents(ItemStack stack) {
        // A missing craftengine:id is read as an empty id, which parse rejects, so such stacks
        // give null.
        if (stack == null || stack.isEmpty()) return null;
        return parse(
                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                        .getStringOr("craftengine:id", ""));
    }

    static Component line(ItemStack stack) {
        Contents contents = contents(stack);
        if (contents == null) return null;
        // For a potion jar whose stack has potion contents, the name comes from those contents,
        // using a translation prefix built from the kind given by potion(). Every other case uses
        // a per-fluid translation key.
        Component contentsName = contents.fluid().equals("potion")
                && stack.has(DataComponents.POTION_CONTENTS)
                ? stack.get(DataComponents.POTION_CONTENTS)
                .getName("item.minecraft." + potion(stack) + ".effect.")
                : Component.translatable("daldevel.jade.fluid." + contents.fluid());
        return Component.translatable("daldevel.jade.jar_contents", contentsName, contents.units());
    }

    /**
     * Starts from a kind stored under PublicBukkitValues, or POTION if none is stored. Any
     * "daldevel:jar_potion_kind=" marker in the custom model data overrides it, and the last
     * matching marker wins. An unknown kind maps to plain "potion".
     */
    private static String potion(ItemStack stack) {
        String kind = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getCompoundOrEmpty("PublicBukkitValues")
                .getStringOr("meowcraftsupplementaries:jar_potion_kind", "POTION");
        CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        if (data != null) for (String marker : data.strings()) {
            if (marker.startsWith("daldevel:jar_potion_kind=")) {
                kind = marker.substring("daldevel:jar_potion_kind=".length());
            }
        }
        return switch (kind) {
            case "SPLASH_POTION" -> "splash_potion";
            case "LINGERING_POTION" -> "lingering_potion";
            default -> "potion";
        };
    }

    static List<Component> jadeLines(ItemStack stack) {
        Component head = line(stack);
        if (head == null) return List.of();
        List<Component> lines = new ArrayList<>();
        lines.add(head);
        // contents(stack) cannot be null here, because line already returned a non-null head for
        // this same stack.
        if (!contents(stack).fluid().equals("potion")) return lines;
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents != null) {
            // Effect lines use the stack's duration scale, or 1 if none is set, and a rate of 20
            // ticks per second.
            PotionContents.addPotionTooltip(contents.getAllEffects(), lines::add,
                    stack.getOrDefault(DataComponents.POTION_DURATION_SCALE, 1f), 20f);
        }
        return lines;
    }
}
