// Stand-in for Fabric API's net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper: registers a mod's key mappings, refusing duplicate names.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MOD_KEY_MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {}

    public static synchronized KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        for (KeyMapping existing : MOD_KEY_MAPPINGS) {
            if (existing == keyMapping) throw new IllegalArgumentException("Attempted to register a key mapping twice: " + keyMapping.getName());
            if (existing.getName().equals(keyMapping.getName())) {
                throw new RuntimeException("Attempted to register two key mappings with equal ID: " + keyMapping.getName() + "!");
            }
        }
        MOD_KEY_MAPPINGS.add(keyMapping);
        return keyMapping;
    }
}
