// Stand-in for Minecraft's ItemStack: an item, a count and its components. Its codecs round-trip: CODEC is the JSON
// form {"id", "count", "components"}; the stream codecs write the count, the item id and each component (as JSON).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::toJson, ItemStack::fromJson);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of((buf, stack) -> {
        if (stack.isEmpty()) throw new EncoderException("Empty ItemStack not allowed");
        write(buf, stack);
    }, buf -> {
        ItemStack stack = read(buf);
        if (stack.isEmpty()) throw new DecoderException("Empty ItemStack not allowed");
        return stack;
    });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }

    /**
     * Read from the item here; the game's reads the stack's max stack size component.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    /**
     * Every component goes into the patch, since there are no item defaults here; the game's patch
     * holds only differences from them.
     */
    public DataComponentPatch getComponentsPatch() {
        Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();
        components.forEach((type, value) -> patch.put(type, Optional.of(value)));
        return new DataComponentPatch(patch);
    }

    public Component getHoverName() {
        Component name = getOrDefault(DataComponents.CUSTOM_NAME, get(DataComponents.ITEM_NAME));
        if (name != null) return name;
        Identifier id = BuiltInRegistries.ITEM.getKey(getItem());
        return Component.translatable("item." + id.getNamespace() + "." + id.getPath());
    }

    /** Host side: the tooltip the game shows for this stack (its name, then what the mods add). */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Only the name and the Fabric callback's lines; the game's tooltip also adds lore,
        // enchantments and more.
        List<Component> lines = new ArrayList<>(List.of(getHoverName()));
        ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, flag, lines);
        return lines;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    @Override public String toString() { return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components); }

    private static JsonElement toJson(ItemStack stack) {
        JsonObject json = new JsonObject();
        json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        json.addProperty("count", stack.getCount());
        if (!stack.components.isEmpty()) {
            JsonObject components = new JsonObject();
            stack.components.forEach((type, value) -> components.add(type.id().toString(), encode(type, value)));
            json.add("components", components);
        }
        return json;
    }

    private static ItemStack fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        ItemStack stack = new ItemStack(item(Identifier.parse(object.get("id").getAsString())),
                object.has("count") ? object.get("count").getAsInt() : 1);
        if (object.has("components"))
            for (var entry : object.getAsJsonObject("components").entrySet())
                stack.components.put(type(entry.getKey()), type(entry.getKey()).codec().read(entry.getValue()));
        if (stack.count < 1 || stack.count > 99) throw new IllegalArgumentException("Item count out of range: " + stack.count);
        return stack;
    }

    private static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        buf.writeVarInt(stack.getCount());
        if (stack.isEmpty()) return;
        buf.writeIdentifier(BuiltInRegistries.ITEM.getKey(stack.item));
        // One component count and no removals, unlike the game's patch encoding, so these bytes
        // differ from the game's.
        buf.writeVarInt(stack.components.size());
        stack.components.forEach((type, value) -> {
            buf.writeIdentifier(type.id());
            buf.writeUtf(encode(type, value).toString());
        });
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(item(buf.readIdentifier()), count);
        for (int i = buf.readVarInt(); i > 0; i--) {
            DataComponentType<?> type = type(buf.readIdentifier().toString());
            try {
                stack.components.put(type, type.codec().read(JsonParser.parseString(buf.readUtf())));
            } catch (RuntimeException e) {
                throw new DecoderException("Bad component " + type + ": " + e.getMessage());
            }
        }
        return stack;
    }

    @SuppressWarnings("unchecked")
    private static <T> JsonElement encode(DataComponentType<T> type, Object value) {
        return type.codec().write((T) value);
    }

    private static Item item(Identifier id) {
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new DecoderException("Unknown item " + id);
        return BuiltInRegistries.ITEM.getValue(id);
    }

    private static DataComponentType<?> type(String id) {
        return Objects.requireNonNull(DataComponentType.byId(Identifier.parse(id)), () -> "Unknown component " + id);
    }
}
