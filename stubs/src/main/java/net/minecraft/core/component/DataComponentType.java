// Stand-in for Minecraft's DataComponentType: a kind of item component, with the codec of its value.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public final class DataComponentType<T> {
    private static final Map<Identifier, DataComponentType<?>> BY_ID = new ConcurrentHashMap<>();
    private final Identifier id;
    private final Codec<T> codec;

    DataComponentType(Identifier id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
        BY_ID.put(id, this);
    }

    public Identifier id() { return id; }

    public Codec<T> codec() { return codec; }

    /** The registered type under this id, or null. */
    public static DataComponentType<?> byId(Identifier id) {
        DataComponents.CUSTOM_DATA.hashCode();
        return BY_ID.get(id);
    }

    @Override public String toString() { return id.toString(); }
}
