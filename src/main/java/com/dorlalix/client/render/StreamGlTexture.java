package com.dorlalix.client.render;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.resources.Identifier;

/**
 * Maps stream track ids to texture Identifiers used by the renderers.
 */
public class StreamGlTexture {

    private static final String NAMESPACE = "dorlalix";

    /**
     * Characters outside lowercase letters, digits, "_", "/", "." and "-" become "_"; e.g.
     * "camera-AB" becomes "camera-__".
     */
    public static Identifier locationFor(String trackId) {
        // Uppercase is replaced rather than lowered, so ids differing only in case can map to the
        // same location.
        String safe = trackId.replaceAll("[^a-z0-9_/.-]", "_");
        return DorlaLixVersionAdapter.INSTANCE.createId(NAMESPACE, "dynamic/" + safe);
    }

    // Kept as a no-op to preserve the API surface for callers.
    public static void ensureRegistered(String trackId, int glHandle, int width, int height) {
    }

    public static void clearCache() {
    }
}
