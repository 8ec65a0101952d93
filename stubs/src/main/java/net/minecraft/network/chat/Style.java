// Stand-in for Minecraft 26.1's net.minecraft.network.chat.Style: immutable colour, bold flag and click event of a text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, false, null);

    public Style withColor(int rgb) { return new Style(rgb, bold, clickEvent); }
    public Style withColor(ChatFormatting formatting) {
        return formatting.isColor() ? withColor(formatting.getColor()) : this;
    }
    public Style withBold(boolean value) { return new Style(color, value, clickEvent); }
    public Style withClickEvent(ClickEvent event) { return new Style(color, bold, event); }

    public Style applyFormat(ChatFormatting formatting) {
        // Italic, underline and other non-colour formats are ignored here.
        return formatting == ChatFormatting.BOLD ? withBold(true) : withColor(formatting);
    }
}
