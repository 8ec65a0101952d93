package com.dorlalix.client.render;

import com.dorlalix.client.DorlaLixClientState;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * HUD overlay showing streaming status and viewer names.
 * Displays a red dot + "LIVE" in the top-right corner when streaming,
 * with a small text list of viewers below.
 *
 * Also shows the nearby broadcasters count when the local player is NOT streaming.
 */
public final class StreamIndicatorOverlay {

    /** Maximum number of viewer names to display before truncating. */
    private static final int MAX_DISPLAYED_VIEWERS = 5;

    private StreamIndicatorOverlay() {}

    public static void render(GuiGraphicsExtractor graphics) {
        Minecraft client = Minecraft.getInstance();
        int screenWidth = client.getWindow().getGuiScaledWidth();

        // The LIVE badge and the nearby count are mutually exclusive, so both use y = 4 without
        // overlapping.
        if (DorlaLixClientState.isStreaming()) {
            // Streaming indicator: red dot + "LIVE" text in top-right
            int indicatorX = screenWidth - 34;
            int indicatorY = 4;

            // Red dot
            graphics.fill(indicatorX, indicatorY, indicatorX + 6, indicatorY + 6, 0xFFFF3333);

            // "LIVE" text
            graphics.text(client.font, Component.literal("LIVE").withStyle(ChatFormatting.RED),
                    indicatorX + 10, indicatorY - 1, 0xFFFF3333, true);

            // Viewer names
            List<String> viewers = DorlaLixClientState.getViewerNames();
            if (!viewers.isEmpty()) {
                String viewerText = formatViewerText(viewers);
                int textWidth = client.font.width(viewerText);
                // Right-aligned with a 4 px margin, measured from the rendered width.
                int x = screenWidth - textWidth - 4;
                int y = 16;
                graphics.text(client.font, viewerText, x, y, 0xFFAAAAAA, true);
            }
        }

        // Nearby broadcasters indicator (shown when not streaming yourself)
        if (!DorlaLixClientState.isStreaming()) {
            // Counts streamers from visibility payloads, so it includes only those the server
            // reported in range.
            int nearbyCount = DorlaLixClientState.getVisibleStreamerCount();
            if (nearbyCount > 0) {
                String countText = nearbyCount + " streaming nearby";
                int textWidth = client.font.width(countText);
                int x = screenWidth - textWidth - 4;
                int y = 4;
                graphics.text(client.font, countText, x, y, 0xFFAAAAAA, true);
            }
        }
    }

    /** Format viewer names, truncating to MAX_DISPLAYED_VIEWERS with "+N more". */
    private static String formatViewerText(List<String> viewers) {
        // Up to 5 names are listed in full; e.g. 7 viewers show the first five then " +2 more".
        if (viewers.size() <= MAX_DISPLAYED_VIEWERS) {
            return "Visible to: " + String.join(", ", viewers);
        }
        List<String> shown = viewers.subList(0, MAX_DISPLAYED_VIEWERS);
        int remaining = viewers.size() - MAX_DISPLAYED_VIEWERS;
        return "Visible to: " + String.join(", ", shown) + " +" + remaining + " more";
    }
}
