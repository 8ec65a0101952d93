// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.texture.DynamicTexture: a texture whose pixels live in a NativeImage; upload copies them to the "GPU" image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private final NativeImage pixels;
    /** Stands for the GPU texture: what was last uploaded, in native memory too. */
    private final NativeImage uploaded;

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this.label = label;
        this.pixels = new NativeImage(width, height, useCalloc);
        this.uploaded = new NativeImage(width, height, true);
    }

    public NativeImage getPixels() { return pixels; }

    /** Copies the current pixels into the texture. */
    public void upload() {
        if (pixels.isClosed() || uploaded.isClosed()) {
            throw new IllegalStateException("Trying to upload disposed texture " + label);
        }
        pixels.copyTo(uploaded);
    }

    /** The texture's content as of the last upload. */
    public NativeImage getUploadedImage() { return uploaded; }

    @Override
    public void close() {
        pixels.close();
        uploaded.close();
    }

    @Override
    public String toString() { return "DynamicTexture[" + label + "]"; }
}
