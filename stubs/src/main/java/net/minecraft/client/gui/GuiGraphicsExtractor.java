// Stand-in for Minecraft 26.1's net.minecraft.client.gui.GuiGraphicsExtractor: collects one GUI frame; here it records the texts, fills and blits instead of drawing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    /** A filled rectangle, x0/y0 inclusive and x1/y1 exclusive; a plain fill has equal top and bottom colors. */
    public record Fill(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {}

    /** A textured rectangle. */
    public record Blit(RenderPipeline pipeline, Identifier texture, int x, int y, int width, int height) {}

    private record Rect(int x0, int y0, int x1, int y1) {
        Rect intersect(Rect o) {
            return new Rect(Math.max(x0, o.x0), Math.max(y0, o.y0), Math.min(x1, o.x1), Math.min(y1, o.y1));
        }

        boolean overlaps(int ax0, int ay0, int ax1, int ay1) {
            return ax0 < x1 && ax1 > x0 && ay0 < y1 && ay1 > y0;
        }
    }

    private final int guiWidth;
    private final int guiHeight;
    private final Deque<Rect> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final List<Blit> blits = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    /** Texts drawn this frame, in drawing order; those with zero alpha or clipped away are not drawn. */
    public List<String> texts() { return texts; }
    public List<Fill> fills() { return fills; }
    public List<Blit> blits() { return blits; }

    private boolean visible(int x0, int y0, int x1, int y1) {
        Rect clip = scissors.isEmpty() ? new Rect(0, 0, guiWidth, guiHeight) : scissors.peekLast();
        return clip.overlaps(x0, y0, x1, y1);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Rect rect = new Rect(x0, y0, x1, y1);
        scissors.addLast(scissors.isEmpty() ? rect : scissors.peekLast().intersect(rect));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fillGradient(x0, y0, x1, y1, color, color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        int minX = Math.min(x0, x1), maxX = Math.max(x0, x1);
        int minY = Math.min(y0, y1), maxY = Math.max(y0, y1);
        if (minX == maxX || minY == maxY || !visible(minX, minY, maxX, maxY)) return;
        fills.add(new Fill(minX, minY, maxX, maxY, colorTop, colorBottom));
    }

    /** A one-pixel row from x0 to x1, both included. */
    public void horizontalLine(int x0, int x1, int y, int color) {
        fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, color);
    }

    /** A one-pixel column between y0 and y1, both excluded. */
    public void verticalLine(int x, int y0, int y1, int color) {
        fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        if (!visible(x, y, x + width, y + height)) return;
        // u, v and the texture size are dropped here; Minecraft uses them to pick the region of
        // the texture drawn.
        blits.add(new Blit(pipeline, texture, x, y, width, height));
    }

    private void drawText(String text, int width, int x, int y, int color) {
        if ((color >>> 24) == 0 || text.isEmpty()) return;
        if (!visible(x, y, x + width, y + 9)) return;
        texts.add(text);
    }

    /**
     * shadow is ignored here; Minecraft also draws a darker copy offset by one pixel.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        drawText(text, font.width(text), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        drawText(text.text(), font.width(text), x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        FormattedCharSequence line = asLine(text);
        drawText(line.text(), font.width(line), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        FormattedCharSequence line = asLine(text);
        int width = font.width(line);
        drawText(line.text(), width, x - width / 2, y, color);
    }

    private static FormattedCharSequence asLine(Component text) {
        Style style = text.getStyle();
        return FormattedCharSequence.forward(text.getString(), style != null ? style : Style.EMPTY);
    }
}
