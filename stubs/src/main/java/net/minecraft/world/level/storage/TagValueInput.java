// Stand-in for Minecraft 26.1's net.minecraft.world.level.storage.TagValueInput: a ValueInput reading from a CompoundTag.
package net.minecraft.world.level.storage;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public final class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) { this.tag = tag; }

    public static TagValueInput create(CompoundTag tag) { return new TagValueInput(tag); }

    @Override public Optional<String> getString(String key) { return tag.getString(key); }
    @Override public Optional<Integer> getInt(String key) { return tag.getInt(key); }
    @Override public int getIntOr(String key, int fallback) { return tag.getInt(key).orElse(fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloat(key).orElse(fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBoolean(key).orElse(fallback); }
}
