/*
 * Keeps one DynamicTexture per track id and copies raw RGBA frames into it, from either a
 * ByteBuffer or a native pointer. Both upload paths look up the track in the shared map and
 * rebuild its texture when the frame size differs. They then copy width*height*4 bytes into the
 * texture's NativeImage and call upload(). The billboard renderer reads the map through getTexture
 * and the size getters, and removeTrack and cleanup close textures.
 */
package com.dorlalix.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages DynamicTextures for webcam/screen share tracks.
 * Each track gets its own texture, which is recreated when the frame size changes.
 */
public final class StreamTextureManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix");

    /**
     * Holds the size the texture was built for; each incoming frame is compared with it to decide
     * whether to rebuild.
     */
    private record TrackTexture(
            DynamicTexture dynamicTexture,
            Identifier location,
            NativeImage pixels,
            int width,
            int height
    ) {}

    /**
     * Keyed by track id with at most one texture per id; an entry is replaced, not changed, when
     * the frame size changes.
     */
    private static final Map<String, TrackTexture> textures = new ConcurrentHashMap<>();

    /**
     * Counts uploads across all tracks and both upload methods, only to log every 300th; cleanup
     * resets it.
     */
    private static int frameCount = 0;

    private StreamTextureManager() {}

    public static void uploadFrame(String trackId, ByteBuffer rgbaData, int width, int height) {
        try {
            TrackTexture tex = textures.get(trackId);

            // A new track or a size change, such as 1280x720 then 640x360, closes the old texture
            // and builds one at the new size, because the pixel buffer is sized once at creation.
            if (tex == null || tex.width() != width || tex.height() != height) {
                if (tex != null) {
                    tex.dynamicTexture().close();
                }
                tex = createTexture(trackId, width, height);
                textures.put(trackId, tex);
                LOGGER.info("[DorlaLix] Created DynamicTexture for {} ({}x{})", trackId, width, height);
            }

            NativeImage pixels = tex.pixels();
            // A texture created without a pixel buffer stays in the map, so every later frame of
            // that size for the track is skipped here.
            if (pixels == null) {
                LOGGER.warn("[DorlaLix] NativeImage is null for {}", trackId);
                return;
            }

            // Four bytes per pixel, so 1280x720 needs 3,686,400 bytes; a shorter buffer drops the
            // frame instead of reading past its end.
            int dataSize = width * height * 4;
            if (rgbaData.remaining() < dataSize) {
                LOGGER.warn("[DorlaLix] ByteBuffer too small: {} < {} for {}",
                        rgbaData.remaining(), dataSize, trackId);
                return;
            }

            long dstPtr = pixels.getPointer();
            // The copy starts at the buffer's current position and does not move it.
            long srcPtr = MemoryUtil.memAddress(rgbaData);
            MemoryUtil.memCopy(srcPtr, dstPtr, dataSize);

            tex.dynamicTexture().upload();

            frameCount++;
            if (frameCount % 300 == 0) {
                LOGGER.info("[DorlaLix] Frame {} uploaded for {} ({}x{}, buf remaining={})",
                        frameCount, trackId, width, height, rgbaData.remaining());
            }
        } catch (Exception e) {
            // Any exception while creating, copying or uploading is logged and the frame is
            // skipped, so callers never see it.
            LOGGER.error("[DorlaLix] uploadFrame failed for {}: {}", trackId, e.getMessage(), e);
        }
    }

    /**
     * Characters other than letters, digits, underscore and hyphen become underscores, so
     * "camera-a:b" gives the label "sc_camera-a_b". The texture is registered under the Identifier
     * that StreamGlTexture.locationFor gives for the track.
     */
    private static TrackTexture createTexture(String trackId, int width, int height) {
        String safeName = "sc_" + trackId.replaceAll("[^a-zA-Z0-9_-]", "_");

        DynamicTexture dynTex = new DynamicTexture(safeName, width, height, false);
        NativeImage pixels = dynTex.getPixels();

        Identifier loc = StreamGlTexture.locationFor(trackId);
        Minecraft.getInstance().getTextureManager().register(loc, dynTex);

        LOGGER.info("[DorlaLix] Registered DynamicTexture at {} (pixels={})",
                loc, pixels != null ? "OK" : "NULL");

        return new TrackTexture(dynTex, loc, pixels, width, height);
    }

    /**
     * Upload frame data directly from a native memory pointer.
     */
    public static void uploadFrameDirect(String trackId, long srcPtr, int width, int height) {
        try {
            TrackTexture tex = textures.get(trackId);

            if (tex == null || tex.width() != width || tex.height() != height) {
                if (tex != null) {
                    tex.dynamicTexture().close();
                }
                tex = createTexture(trackId, width, height);
                textures.put(trackId, tex);
                LOGGER.info("[DorlaLix] Created DynamicTexture for {} ({}x{})", trackId, width, height);
            }

            NativeImage pixels = tex.pixels();
            if (pixels == null) {
                LOGGER.warn("[DorlaLix] NativeImage is null for {}", trackId);
                return;
            }

            int dataSize = width * height * 4;

            long dstPtr = pixels.getPointer();
            MemoryUtil.memCopy(srcPtr, dstPtr, dataSize);

            tex.dynamicTexture().upload();

            frameCount++;
            if (frameCount % 300 == 0) {
                LOGGER.info("[DorlaLix] Frame {} uploaded (direct) for {} ({}x{})",
                        frameCount, trackId, width, height);
            }
        } catch (Exception e) {
            LOGGER.error("[DorlaLix] uploadFrameDirect failed for {}: {}", trackId, e.getMessage(), e);
        }
    }

    /**
     * Returns 1 when the track has a texture and -1 otherwise.
     */
    public static int getTexture(String trackId) {
        TrackTexture tex = textures.get(trackId);
        return tex != null ? 1 : -1;
    }

    /**
     * Returns 0 for an unknown track, which makes the billboard fall back to a 16:9 height.
     */
    public static int getTextureWidth(String trackId) {
        TrackTexture tex = textures.get(trackId);
        return tex != null ? tex.width() : 0;
    }

    public static int getTextureHeight(String trackId) {
        TrackTexture tex = textures.get(trackId);
        return tex != null ? tex.height() : 0;
    }

    public static void removeTrack(String trackId) {
        TrackTexture tex = textures.remove(trackId);
        if (tex != null) {
            tex.dynamicTexture().close();
        }
    }

    public static void cleanup() {
        for (TrackTexture tex : textures.values()) {
            tex.dynamicTexture().close();
        }
        textures.clear();
        frameCount = 0;
    }
}
