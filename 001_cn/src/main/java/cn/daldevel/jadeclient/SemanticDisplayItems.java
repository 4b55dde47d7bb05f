/*
 * Turns item JSON received from the server into a display ItemStack under strict limits. bounded
 * scans the raw text for size and nesting before any parsing. decode then accepts only a narrow
 * item shape and gives it to ItemStack.CODEC with registry-aware ops. Every failure becomes null
 * rather than an exception.
 */
package cn.daldevel.jadeclient;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.math.BigDecimal;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

final class SemanticDisplayItems {
    private static final Set<String> COMPONENTS = Set.of("minecraft:item_name", "minecraft:custom_name",
            "minecraft:item_model", "minecraft:custom_model_data", "minecraft:custom_data",
            "minecraft:potion_contents", "minecraft:rarity");

    private SemanticDisplayItems() {
    }

    /**
     * Characters inside strings are skipped, with backslash escapes honoured, so brackets in text
     * do not count. Nesting deeper than 32 fails, and so does any closer without a match: "]"
     * drops the depth to -1. The text must end balanced and outside a string, so "[[]" fails with
     * depth 1. The length check counts chars, not encoded bytes.
     */
    static boolean bounded(String json, int maxBytes) {
        if (json == null || json.isEmpty() || json.length() > maxBytes) return false;
        int depth = 0;
        boolean quoted = false;
        boolean escaped = false;
        for (char c : json.toCharArray()) {
            if (quoted) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') quoted = false;
                continue;
            }
            if (c == '"') quoted = true;
            else if (c == '{' || c == '[') {
                depth++;
                if (depth > 32) return false;
            } else if ((c == '}' || c == ']') && --depth < 0) return false;
        }
        return depth == 0 && !quoted;
    }

    static ItemStack decode(String json, RegistryAccess registries) {
        if (!bounded(json, 8192)) return null;
        try {
            var root = JsonParser.parseString(json).getAsJsonObject();
            // Only the keys id, count and components are allowed. The id must be in the minecraft
            // namespace, and count must be a number equal to exactly BigDecimal.ONE. Because
            // BigDecimal.equals compares scale, "1.0" is rejected. Component keys must all come
            // from the COMPONENTS set.
            if (!root.keySet().stream().allMatch(Set.of("id", "count", "components")::contains)
                    || !root.has("id") || !root.get("id").getAsString().startsWith("minecraft:")
                    || !root.has("count") || !root.get("count").isJsonPrimitive()
                    || !root.getAsJsonPrimitive("count").isNumber()
                    || !root.get("count").getAsBigDecimal().equals(BigDecimal.ONE)
                    || (root.has("components")
                    && !COMPONENTS.containsAll(root.getAsJsonObject("components").keySet()))) return null;
            return ItemStack.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, registries), root)
                    .result().filter(stack -> !stack.isEmpty()).orElse(null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
