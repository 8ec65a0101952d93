// Stand-in for Minecraft 26.1's com.mojang.blaze3d.platform.NativeImage: an RGBA image in native memory (LWJGL MemoryUtil), readable back pixel by pixel.
package com.mojang.blaze3d.platform;

import org.lwjgl.system.MemoryUtil;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pixels;

    /** Four bytes a pixel, R G B A in memory order; useCalloc zeroes the memory first. */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        long size = (long) width * height * 4;
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
        if (this.pixels == 0L) throw new IllegalStateException("Unable to allocate texture of size " + width + "x" + height);
    }

    /** Address of the first pixel. */
    public long getPointer() {
        checkAllocated();
        return pixels;
    }

    /** The pixel at x, y as ARGB. */
    public int getPixel(int x, int y) {
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        int abgr = MemoryUtil.memGetInt(pixels + ((long) y * width + x) * 4L);
        // Little-endian memory R,G,B,A reads as 0xAABBGGRR; swap R and B for ARGB.
        return (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
    }

    /** Copies every pixel of this image into other, which must have the same size. */
    public void copyTo(NativeImage other) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("Image size mismatch: " + width + "x" + height
                    + " vs " + other.width + "x" + other.height);
        }
        MemoryUtil.memCopy(getPointer(), other.getPointer(), (long) width * height * 4);
    }

    public boolean isClosed() { return pixels == 0L; }

    private void checkAllocated() {
        if (pixels == 0L) throw new IllegalStateException("Image is not allocated.");
    }

    @Override
    public void close() {
        if (pixels != 0L) {
            MemoryUtil.nmemFree(pixels);
            pixels = 0L;
        }
    }
}
