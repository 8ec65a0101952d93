package com.dorlalix.client.compat;

import java.net.URI;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * UI helpers for showing update notifications.
 */
public final class UpdateUiCompat {
    private UpdateUiCompat() {
    }

    /**
     * Renders the {@code title} + {@code message} as a
     * {@link SystemToast}.
     */
    public static void addUpdateToast(Component title, Component message) {
        SystemToast.addOrUpdate(
            Minecraft.getInstance().getToastManager(),
            SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
            title,
            message
        );
    }

    /**
     * Builds the chat message "[DorlaLix] Update available: {version} — download"
     * where {@code download} is a hyperlink to {@code url} rendered in aqua.
     */
    public static Component buildUpdateChatMessage(String latestVersion, String url) {
        MutableComponent msg = Component
            .literal("[DorlaLix] Update available: ")
            .withStyle(ChatFormatting.YELLOW)
            .append(Component
                .literal(latestVersion != null ? latestVersion : "")
                .withStyle(ChatFormatting.WHITE));
        // Without a URL the message is just the version text and has no link.
        if (url != null) {
            try {
                // URI.create rejects malformed text with IllegalArgumentException. In that case
                // the URL is added as plain, unclickable text, so the chat message is still built.
                URI uri = URI.create(url);
                msg = msg.append(Component.literal(" — "))
                         .append(Component.literal("download")
                                .withStyle(Style.EMPTY
                                    .withColor(ChatFormatting.AQUA)
                                    .withClickEvent(new ClickEvent.OpenUrl(uri))));
            } catch (IllegalArgumentException ignored) {
                msg = msg.append(Component.literal(" — " + url));
            }
        }
        return msg;
    }
}
