// Stand-in for Minecraft 26.1's net.minecraft.network.chat.ClickEvent: what clicking a chat text does.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    /**
     * Only OpenUrl exists here; Minecraft has more actions.
     */
    record OpenUrl(URI uri) implements ClickEvent {}
}
