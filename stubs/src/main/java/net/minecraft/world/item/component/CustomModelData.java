// Stand-in for Minecraft's CustomModelData: lists of floats, flags, strings and colours for the item model.
package net.minecraft.world.item.component;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    private static final Gson GSON = new Gson();
    public static final Codec<CustomModelData> CODEC = Codec.of(GSON::toJsonTree, CustomModelData::read);

    public CustomModelData {
        floats = List.copyOf(floats);
        flags = List.copyOf(flags);
        strings = List.copyOf(strings);
        colors = List.copyOf(colors);
    }

    private static CustomModelData read(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        return new CustomModelData(
                o.has("floats") ? o.getAsJsonArray("floats").asList().stream().map(JsonElement::getAsFloat).toList() : List.of(),
                o.has("flags") ? o.getAsJsonArray("flags").asList().stream().map(JsonElement::getAsBoolean).toList() : List.of(),
                o.has("strings") ? o.getAsJsonArray("strings").asList().stream().map(JsonElement::getAsString).toList() : List.of(),
                o.has("colors") ? o.getAsJsonArray("colors").asList().stream().map(JsonElement::getAsInt).toList() : List.of());
    }
}
