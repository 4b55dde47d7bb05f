// Stand-in for Minecraft's Registry: ids and values of one kind. The game's vanilla entries (namespace minecraft) are
// all there; the stand-in makes each one the first time it is named, the game's own code registers the special ones.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();
    private final Identifier defaultKey;
    private final Function<Identifier, T> vanilla;
    private final Runnable bootstrap;
    private boolean booted;

    public Registry(String defaultKey, Function<Identifier, T> vanilla, Runnable bootstrap) {
        this.defaultKey = Identifier.withDefaultNamespace(defaultKey);
        this.vanilla = vanilla;
        this.bootstrap = bootstrap;
    }

    public synchronized <V extends T> V register(Identifier id, V value) {
        if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id);
        keys.put(value, id);
        return value;
    }

    /** The entry under this id; the default entry (air) when there is none, as the game's defaulted registries do. */
    public synchronized T getValue(Identifier id) {
        T value = find(id);
        return value != null ? value : find(defaultKey);
    }

    /** Whether the id names an entry (vanilla entries are made on first sight). */
    public synchronized boolean containsKey(Identifier id) {
        return find(id) != null;
    }

    /**
     * An unregistered value gives null here; the game's defaulted registries give the default key
     * instead.
     */
    public synchronized Identifier getKey(T value) {
        return keys.get(value);
    }

    private T find(Identifier id) {
        if (id == null) return null;
        if (!booted) {
            booted = true;
            if (bootstrap != null) bootstrap.run();
        }
        T value = byId.get(id);
        if (value == null && Identifier.DEFAULT_NAMESPACE.equals(id.getNamespace())) value = register(id, vanilla.apply(id));
        return value;
    }
}
