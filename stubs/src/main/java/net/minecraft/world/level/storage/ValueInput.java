// Stand-in for Minecraft 26.1's net.minecraft.world.level.storage.ValueInput: where a block entity reads its saved values.
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
    Optional<String> getString(String key);
    Optional<Integer> getInt(String key);
    int getIntOr(String key, int fallback);
    float getFloatOr(String key, float fallback);
    boolean getBooleanOr(String key, boolean fallback);
}
