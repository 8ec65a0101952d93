// Stand-in for Minecraft 26.1's net.minecraft.core.Registry: entries by identifier, each registered once.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> entryKey, T value) {
        return register(registry, entryKey.location(), value);
    }

    /**
     * Unlike Minecraft's built-in registries, which are frozen after startup, this stub accepts
     * registrations at any time.
     */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        synchronized (registry.entries) {
            if (registry.entries.putIfAbsent(id, value) != null) {
                throw new IllegalStateException("Duplicate registration of " + id + " in " + registry.key.location());
            }
        }
        return value;
    }

    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(entries.get(id)); }

    public boolean containsKey(Identifier id) { return entries.containsKey(id); }

    /** The identifier value was registered under, or null. */
    public Identifier getKey(T value) {
        synchronized (entries) {
            for (Map.Entry<Identifier, T> e : entries.entrySet()) if (e.getValue() == value) return e.getKey();
        }
        return null;
    }
}
