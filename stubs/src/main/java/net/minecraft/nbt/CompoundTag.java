// Stand-in for Minecraft's CompoundTag: named tags; its codec writes a JSON object (strings, numbers, nested objects).
package net.minecraft.nbt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = Codec.of(CompoundTag::toJson, CompoundTag::fromJson);
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag s ? s.value() : fallback;
    }

    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof NumericTag n ? n.value().intValue() : fallback;
    }

    public double getDoubleOr(String key, double fallback) {
        return tags.get(key) instanceof NumericTag n ? n.value().doubleValue() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tags.get(key) instanceof NumericTag n ? n.value().byteValue() != 0 : fallback;
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public Tag put(String key, Tag value) { return tags.put(key, value); }

    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }

    public void putInt(String key, int value) { tags.put(key, new NumericTag(value)); }

    public void putBoolean(String key, boolean value) { tags.put(key, new NumericTag((byte) (value ? 1 : 0))); }

    @Override public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag other && tags.equals(other.tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() { return toJson(this).toString(); }

    private static JsonElement toJson(Tag tag) {
        if (tag instanceof StringTag s) return new JsonPrimitive(s.value());
        if (tag instanceof NumericTag n) return new JsonPrimitive(n.value());
        JsonObject object = new JsonObject();
        ((CompoundTag) tag).tags.forEach((k, v) -> object.add(k, toJson(v)));
        return object;
    }

    private static CompoundTag fromJson(JsonElement json) {
        CompoundTag tag = new CompoundTag();
        for (var entry : json.getAsJsonObject().entrySet()) tag.tags.put(entry.getKey(), tagOf(entry.getValue()));
        return tag;
    }

    private static Tag tagOf(JsonElement json) {
        if (json.isJsonObject()) return fromJson(json);
        // JSON arrays and nulls have no tag here and throw; the game's tags also include lists.
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) return new NumericTag((byte) (value.getAsBoolean() ? 1 : 0));
        if (value.isNumber()) return new NumericTag(value.getAsNumber());
        return StringTag.valueOf(value.getAsString());
    }
}
