// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.texture.TextureManager: textures by Identifier; registering over an id closes the old one.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new ConcurrentHashMap<>();

    public void register(Identifier location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture under location, or null when none is registered. */
    public AbstractTexture getTexture(Identifier location) {
        // Null when absent; the game loads one instead.
        return byPath.get(location);
    }
}
