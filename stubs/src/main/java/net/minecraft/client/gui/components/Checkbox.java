// Stand-in for Minecraft 26.1's net.minecraft.client.gui.components.Checkbox: a box with a label that toggles when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private static final int SPACING = 4;
    private final Font font;
    private boolean selected;

    private Checkbox(int x, int y, Component message, Font font, boolean selected) {
        super(x, y, boxSize(font) + SPACING + font.width(message.getString()), boxSize(font), message);
        this.font = font;
        this.selected = selected;
    }

    private static int boxSize(Font font) {
        return font.lineHeight + 8;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() { return selected; }

    @Override
    protected void onClick(MouseButtonEvent event) {
        selected = !selected;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        int box = boxSize(font);
        graphics.fill(getX(), getY(), getX() + box, getY() + box, 0xFF6F6F6F);
        if (selected) graphics.fill(getX() + 4, getY() + 4, getX() + box - 4, getY() + box - 4, 0xFFFFFFFF);
        graphics.text(font, getMessage(), getX() + box + SPACING, getY() + (box - 8) / 2,
                active ? 0xFFE0E0E0 : 0xFFA0A0A0, true);
    }

    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(x, y, message, font, false);
        }
    }
}
