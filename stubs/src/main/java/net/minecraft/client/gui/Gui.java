// Stand-in for Minecraft 26.1's net.minecraft.client.gui.Gui: the in-game HUD; here it holds the chat and draws its recent lines.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private int tickCount;

    public ChatComponent getChat() { return chat; }

    public int getGuiTicks() { return tickCount; }

    public void tick() {
        tickCount++;
    }

    /** The HUD of one frame (mixin target). */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        chat.extractRenderState(graphics, tickCount);
    }
}
