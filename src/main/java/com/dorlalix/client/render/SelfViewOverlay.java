package com.dorlalix.client.render;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * HUD overlay in a bottom corner showing the streamer's own camera feed.
 * Only visible when camera is active and self-view size is not HIDDEN.
 */
public final class SelfViewOverlay {

    private SelfViewOverlay() {}

    /** Draws the self-view preview. */
    public static void render(GuiGraphicsExtractor graphics) {
        if (!DorlaLixClientState.isCameraOn()) return;

        var size = DorlaLixClientConfig.getSelfViewSize();
        if (size == DorlaLixClientConfig.SelfViewSize.HIDDEN) return;

        Minecraft client = Minecraft.getInstance();
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();

        int previewW = DorlaLixClientConfig.getSelfViewWidth();
        // A width of 0 means the configured size yields no preview, so nothing is drawn.
        if (previewW == 0) return;

        // Resolve actual video dimensions for aspect ratio. Falls back to the default
        // height if the track has no known size yet.
        String localTrackId = DorlaLixClientState.getLocalCameraTrackId();
        int vidW = localTrackId != null ? StreamTextureManager.getTextureWidth(localTrackId) : 0;
        int vidH = localTrackId != null ? StreamTextureManager.getTextureHeight(localTrackId) : 0;
        // Height follows the video aspect once the texture reports both dimensions, e.g. 1280x720
        // at width 160 would give 90.
        int previewH = (vidW > 0 && vidH > 0)
            ? DorlaLixClientConfig.getSelfViewHeight(vidW, vidH)
            : DorlaLixClientConfig.getSelfViewHeight();
        if (previewH == 0) return;
        int margin = 4;
        int previewX = DorlaLixClientConfig.getWebcamSide() == DorlaLixClientConfig.WebcamSide.LEFT
            ? margin : screenWidth - previewW - margin;
        int previewY = screenHeight - previewH - margin;

        // Border
        graphics.fill(previewX - 1, previewY - 1, previewX + previewW + 1, previewY + previewH + 1, 0xFF555555);
        // Background
        graphics.fill(previewX - 1, previewY - 1, previewX + previewW, previewY + previewH, 0xFFC6C6C6);

        // Blit the local camera texture if available
        if (localTrackId != null) {
            int texId = StreamTextureManager.getTexture(localTrackId);
            if (texId != -1) {
                StreamGlTexture.ensureRegistered(localTrackId, texId, vidW, vidH);
                Identifier texLocation = StreamGlTexture.locationFor(localTrackId);
                graphics.blit(RenderPipelines.GUI_TEXTURED, texLocation,
                    previewX, previewY, 0f, 0f, previewW, previewH, previewW, previewH);
            }
        }
    }
}
