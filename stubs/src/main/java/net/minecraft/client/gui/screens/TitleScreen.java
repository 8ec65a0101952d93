// Stand-in for Minecraft 26.1's net.minecraft.client.gui.screens.TitleScreen: the main menu shown without a world; it can quit the game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    /** Mixin target. */
    @Override
    protected void init() {
        // Only Quit here; the game's title screen has more buttons.
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), button -> minecraft.stop())
                .bounds(width / 2 - 100, height / 4 + 120, 200, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, "Minecraft 26.1", 2, height - 10, 0xFFFFFFFF, true);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
