// Stand-in for Minecraft 26.1's net.minecraft.client.gui.Font: text widths by the default font's glyph advances, and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    /** Advance of one character in the default (ASCII) font, spacing included. */
    private static int advance(int codePoint) {
        return switch (codePoint) {
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2;
            case 'l', '`' -> 3;
            case ' ', '"', '(', ')', '*', 'I', '[', ']', 't', '{', '}' -> 4;
            case '<', '>', 'f', 'k' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }

    /**
     * Counts § codes as glyphs, unlike Minecraft, whose widths skip formatting codes.
     */
    private static int width(String text, boolean bold) {
        int width = 0;
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += advance(cp);
            count++;
            i += Character.charCount(cp);
        }
        return bold ? width + count : width;
    }

    public int width(String text) {
        return width(text, false);
    }

    public int width(FormattedCharSequence text) {
        Style style = text.style();
        return width(text.text(), style != null && style.bold());
    }

    /** Breaks the text into lines no wider than maxWidth, at spaces where possible and at newlines always. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // Only the root style is kept, unlike Minecraft, which keeps each part's own style.
        Style style = text.getStyle();
        boolean bold = style != null && style.bold();
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate, bold) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(FormattedCharSequence.forward(line.toString(), style));
                    line.setLength(0);
                }
                // A word wider than the line is broken between characters.
                String rest = word;
                while (width(rest, bold) > maxWidth && rest.length() > 1) {
                    int cut = 1;
                    while (cut < rest.length() && width(rest.substring(0, cut + 1), bold) <= maxWidth) cut++;
                    lines.add(FormattedCharSequence.forward(rest.substring(0, cut), style));
                    rest = rest.substring(cut);
                }
                line.append(rest);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), style));
        }
        return lines;
    }
}
