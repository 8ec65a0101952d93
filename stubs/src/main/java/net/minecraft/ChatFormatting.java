// Stand-in for Minecraft 26.1's net.minecraft.ChatFormatting: the chat colours and styles the mod uses.
package net.minecraft;

public enum ChatFormatting {
    GRAY('7', 0xAAAAAA),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    BOLD('l', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public boolean isColor() { return color != null; }
    public Integer getColor() { return color; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
