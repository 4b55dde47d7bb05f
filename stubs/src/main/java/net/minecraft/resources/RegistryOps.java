// Stand-in for Minecraft's RegistryOps: a format that also knows the connection's registries.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    /**
     * Never consulted here, unlike in the game.
     */
    private final RegistryAccess registries;

    private RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) {
        return new RegistryOps<>(delegate, registries);
    }

    @Override public JsonElement toJson(T value) { return delegate.toJson(value); }

    @Override public T fromJson(JsonElement json) { return delegate.fromJson(json); }
}
