package com.dorlalix.client.mixin;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.render.SelfViewOverlay;
import com.dorlalix.client.render.StreamIndicatorOverlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into {@link Gui} to poll for new video frames
 * and render DorlaLix HUD overlays each frame.
 *
 * - Poll: polls and flushes video before any HUD drawing
 * - StreamIndicatorOverlay: streaming/viewing status indicator
 * - SelfViewOverlay: self-view overlay
 */
@Mixin(Gui.class)
abstract class GameRendererMixin {

    /**
     * Polling at HEAD makes textures hold the newest frames before any HUD overlay reads them.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void dorlalix$pollVideoFrames(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        DorlaLixMedia.pollAndFlushVideo();
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void dorlalix$renderHudOverlays(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Skip all rendering when there's nothing to show
        if (!DorlaLixClientState.isStreaming() && DorlaLixClientState.getVisibleStreamerCount() == 0) {
            // Overlays are skipped when not streaming and no streamer is visible; polling at HEAD
            // still runs every frame.
            return;
        }

        // Render overlays in order: indicator first, then self-view
        StreamIndicatorOverlay.render(graphics);
        // Drawn after the indicator so the self-view appears above it.
        SelfViewOverlay.render(graphics);
    }
}
