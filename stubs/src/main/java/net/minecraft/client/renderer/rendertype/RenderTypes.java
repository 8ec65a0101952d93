// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.rendertype.RenderTypes: factories of render types, one per texture.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<Identifier, RenderType> TEXT = new ConcurrentHashMap<>();

    private RenderTypes() {}

    /** Full-bright textured quads with vertex color, as text glyphs are drawn; one instance per texture. */
    public static RenderType text(Identifier texture) {
        return TEXT.computeIfAbsent(texture, t -> new RenderType("text", t));
    }
}
