// Stand-in for Minecraft 26.1's net.minecraft.client.KeyboardHandler: key presses to the open screen or to the key mappings, and the clipboard.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class KeyboardHandler {
    private final Minecraft minecraft;
    /**
     * Held in a field here; Minecraft reads the system clipboard.
     */
    private String clipboard = "";

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key pressed (GLFW key code): an open screen gets it, otherwise it queues a press on its key mappings. */
    public void keyPress(int key) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.keyPressed(key);
        } else {
            KeyMapping.click(key);
        }
    }

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) {
        this.clipboard = text;
    }
}
