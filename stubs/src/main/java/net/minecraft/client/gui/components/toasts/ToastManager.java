// Stand-in for Minecraft 26.1's net.minecraft.client.gui.components.toasts.ToastManager: the queue of toasts, drawn stacked in the top-right corner.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private final Font font;
    private final List<Toast> toasts = new CopyOnWriteArrayList<>();

    public ToastManager(Font font) {
        this.font = font;
    }

    public void addToast(Toast toast) {
        // Toasts never leave here; the game drops each once shown.
        toasts.add(toast);
    }

    /** The queued toast of that class and token, or null. */
    public <T extends Toast> T getToast(Class<? extends T> toastClass, Object token) {
        for (Toast toast : toasts) {
            if (toastClass.isInstance(toast) && token.equals(toast.getToken())) return toastClass.cast(toast);
        }
        return null;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int y = 0;
        for (Toast toast : toasts) {
            toast.extractRenderState(graphics, font, graphics.guiWidth() - toast.width(), y);
            y += toast.height();
        }
    }
}
