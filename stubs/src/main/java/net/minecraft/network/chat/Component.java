// Stand-in for Minecraft 26.1's net.minecraft.network.chat.Component: chat text, literal or translated through the en_us.json files of the loaded mods.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text with every sibling appended, translations resolved. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
