// Stand-in for Minecraft's DataComponents: the item components the mod reads or writes. Values whose shape the mod
// never reads (lore, tooltip display, item model, rarity) are kept as their JSON.
package net.minecraft.core.component;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

public final class DataComponents {
    private static final Codec<Integer> INT = Codec.of(JsonPrimitive::new, JsonElement::getAsInt);
    private static final Codec<Float> FLOAT = Codec.of(JsonPrimitive::new, JsonElement::getAsFloat);
    private static final Codec<JsonElement> RAW = Codec.of(JsonElement::deepCopy, JsonElement::deepCopy);
    private static final Codec<Component> TEXT = Codec.of(DataComponents::writeText, DataComponents::readText);

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", CustomModelData.CODEC);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", TEXT);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", TEXT);
    public static final DataComponentType<JsonElement> LORE = register("lore", RAW);
    public static final DataComponentType<JsonElement> TOOLTIP_DISPLAY = register("tooltip_display", RAW);
    public static final DataComponentType<JsonElement> ITEM_MODEL = register("item_model", RAW);
    public static final DataComponentType<JsonElement> RARITY = register("rarity", RAW);
    public static final DataComponentType<Integer> DAMAGE = register("damage", INT);
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost", INT);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", PotionContents.CODEC);
    public static final DataComponentType<Float> POTION_DURATION_SCALE = register("potion_duration_scale", FLOAT);

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return new DataComponentType<>(Identifier.withDefaultNamespace(name), codec);
    }

    /**
     * Only the plain string or translation key is kept; the game's codec also keeps style,
     * arguments and siblings.
     */
    private static JsonElement writeText(Component text) {
        if (!(text.getContents() instanceof TranslatableContents translatable)) return new JsonPrimitive(text.getString());
        JsonObject object = new JsonObject();
        object.addProperty("translate", translatable.getKey());
        return object;
    }

    private static Component readText(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        JsonObject object = json.getAsJsonObject();
        return object.has("translate") ? Component.translatable(object.get("translate").getAsString())
                : Component.literal(object.get("text").getAsString());
    }

    private DataComponents() {
    }
}
