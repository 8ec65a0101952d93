// Stand-in for Minecraft 26.1's net.minecraft.client.gui.components.ChatComponent: the chat lines on the HUD; each added line is also logged.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final int MAX_LINES = 100;
    private static final int VISIBLE_LINES = 10;
    /** A line fades out 200 ticks (10 s) after it arrived. */
    private static final int FADE_TICKS = 200;

    private record Line(Component text, int addedTime) {}

    private final List<Line> lines = new CopyOnWriteArrayList<>();

    public void addMessage(Component message) {
        LOGGER.info("[CHAT] {}", message.getString());
        // Kept as one line; Minecraft first wraps each message to the chat width.
        lines.add(new Line(message, Minecraft.getInstance().gui.getGuiTicks()));
        while (lines.size() > MAX_LINES) lines.remove(0);
    }

    /** Draws the newest lines that have not faded yet, bottom-left, newest lowest. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int tickCount) {
        int y = graphics.guiHeight() - 40;
        int shown = 0;
        for (int i = lines.size() - 1; i >= 0 && shown < VISIBLE_LINES; i--, shown++) {
            Line line = lines.get(i);
            if (tickCount - line.addedTime() >= FADE_TICKS) break;
            graphics.text(Minecraft.getInstance().font, line.text(), 4, y, 0xFFFFFFFF, true);
            y -= 9;
        }
    }
}
