// Stand-in for Minecraft 26.1's net.minecraft.util.FormattedCharSequence: one styled line of text, as Font.split gives it.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String text();

    Style style();

    /**
     * Minecraft's interface has no text() or style(); it hands its characters to a sink through
     * accept.
     */
    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override public String text() { return text; }
            @Override public Style style() { return style; }
        };
    }
}
