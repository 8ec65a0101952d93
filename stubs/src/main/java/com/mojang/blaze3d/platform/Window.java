// Stand-in for Minecraft 26.1's com.mojang.blaze3d.platform.Window: the game window's size and GUI scale, without a real window.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    /** Picks the GUI scale the way the "Auto" setting does: the largest that keeps 320x240 scaled pixels. */
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        this.guiScale = scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil((double) width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil((double) height / guiScale);
    }
}
