// Stand-in for Minecraft 26.1's net.minecraft.client.gui.components.toasts.SystemToast: a title-and-message toast, one per SystemToastId.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private static final int WIDTH = 160;
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Shows a toast for id, or replaces the texts of the one already queued. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast existing = manager.getToast(SystemToast.class, id);
        if (existing == null) {
            manager.addToast(new SystemToast(id, title, message));
        } else {
            existing.title = title;
            existing.message = message;
        }
    }

    @Override
    public Object getToken() { return id; }

    @Override
    public int width() { return WIDTH; }

    @Override
    public int height() { return message == null ? 20 : 32; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        graphics.fill(x, y, x + width(), y + height(), 0xFF202020);
        graphics.text(font, title, x + 18, y + 7, 0xFFFFFF00, false);
        if (message != null) graphics.text(font, message, x + 18, y + 18, 0xFFFFFFFF, false);
    }

    /** Kinds of system toast; a kind shows at most one toast at a time. */
    public static final class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
