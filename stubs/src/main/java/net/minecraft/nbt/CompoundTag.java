// Stand-in for Minecraft 26.1's net.minecraft.nbt.CompoundTag: named values in a map, as saves and update tags carry them.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public Optional<String> getString(String key) { return typed(key, String.class); }
    public Optional<Integer> getInt(String key) { return typed(key, Integer.class); }
    public Optional<Float> getFloat(String key) { return typed(key, Float.class); }
    public Optional<Boolean> getBoolean(String key) { return typed(key, Boolean.class); }

    public boolean contains(String key) { return values.containsKey(key); }
    public Set<String> keySet() { return values.keySet(); }

    /** The raw value under key (String, Integer, Float or Boolean), or null. */
    public Object get(String key) { return values.get(key); }

    /** Stores a raw value read back from a save file. */
    public void put(String key, Object value) {
        if (!(value instanceof String || value instanceof Integer || value instanceof Float || value instanceof Boolean)) {
            throw new IllegalArgumentException("Unsupported tag value for " + key + ": " + value);
        }
        values.put(key, value);
    }

    /**
     * Only an exact type matches here; Minecraft converts between numeric tags, so its getInt also
     * reads floats and booleans.
     */
    private <T> Optional<T> typed(String key, Class<T> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag other && other.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
