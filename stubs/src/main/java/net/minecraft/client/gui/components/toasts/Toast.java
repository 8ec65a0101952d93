// Stand-in for Minecraft 26.1's net.minecraft.client.gui.components.toasts.Toast: a notification in the top-right corner.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Object NO_TOKEN = new Object();

    int width();

    int height();

    /** Toasts with the same class and token are the same notification. */
    default Object getToken() { return NO_TOKEN; }

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, int x, int y);
}
