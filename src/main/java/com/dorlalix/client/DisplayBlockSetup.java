/*
 * Registers the client-side renderer and right-click handler for display blocks. When a display
 * block entity is used on the client, the handler first checks whether it still holds the
 * hard-coded factory values and whether the player has saved custom defaults. If both hold, it
 * writes those defaults onto the local entity and sends them to the server. Only then does it open
 * the config screen on that same entity, so the screen shows the stamped values.
 */
package com.dorlalix.client;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.render.DisplayBlockRenderer;
import com.dorlalix.client.screen.DisplayConfigScreen;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * One-shot client-side registration for the display block:
 * wires the {@link DisplayBlockRenderer} for the display block entity type and installs the
 * {@link UseBlockCallback} listener that opens the config screen (with default-stamping for
 * fresh blocks).
 */
final class DisplayBlockSetup {

    static void registerClient() {
        BlockEntityRenderers.register(
            DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY,
            DisplayBlockRenderer::new
        );

        // The listener fires for every block use. It returns SUCCESS only on the client side for a
        // display block entity; any other block, or the server side, gets PASS so normal handling
        // continues.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.isClientSide()) {
                BlockEntity be = world.getBlockEntity(hitResult.getBlockPos());
                if (be instanceof DisplayBlockEntity displayBE) {
                    // Apply custom defaults when opening a fresh (unconfigured) display block
                    if (isFreshBlock(displayBE) && DorlaLixClientConfig.hasCustomDefaults()) {
                        applyDefaults(displayBE);
                    }
                    Minecraft.getInstance().setScreen(new DisplayConfigScreen(displayBE));
                    return InteractionResult.SUCCESS;
                }
            }
            return InteractionResult.PASS;
        });
    }

    /**
     * Checks whether a display block entity is in its default (fresh) state by
     * comparing every configurable field against known defaults.
     */
    private static boolean isFreshBlock(DisplayBlockEntity be) {
        // These literals must match the block entity's own defaults. Any block whose settings were
        // set back to exactly these values by hand also counts as fresh.
        return be.getBoundTrackId() == null
            && be.getDisplayWidth() == 5
            && be.getDisplayHeight() == 3
            && be.getBrightness() == 1.0f
            && be.getOpacity() == 1.0f
            && be.getRotation() == 0
            && be.getPitch() == 0
            && be.getProjectionDistance() == 1
            && be.getHorizontalOffset() == 0
            && be.getAudioMode() == DisplayBlockEntity.AudioMode.POSITIONAL
            && be.isAutoConnect();
    }

    /**
     * Stamps all saved custom defaults onto a freshly placed display block and
     * syncs the settings to the server.
     */
    private static void applyDefaults(DisplayBlockEntity be) {
        be.setDisplaySize(
            DorlaLixClientConfig.getDefaultDisplayWidth(),
            DorlaLixClientConfig.getDefaultDisplayHeight()
        );
        be.setBrightness(DorlaLixClientConfig.getDefaultBrightness());
        be.setOpacity(DorlaLixClientConfig.getDefaultOpacity());
        be.setRotation(DorlaLixClientConfig.getDefaultRotation());
        be.setPitch(DorlaLixClientConfig.getDefaultPitch());
        be.setProjectionDistance(DorlaLixClientConfig.getDefaultProjectionDistance());
        be.setHorizontalOffset(DorlaLixClientConfig.getDefaultHorizontalOffset());
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant; it is
            // swallowed so the audio mode keeps its current value.
            be.setAudioMode(DisplayBlockEntity.AudioMode.valueOf(
                DorlaLixClientConfig.getDefaultAudioMode()));
        } catch (IllegalArgumentException ignored) {}
        be.setAutoConnect(DorlaLixClientConfig.getDefaultAutoConnect());

        // The packet carries the values read back from the entity after the setters ran, not the
        // raw config values.
        ClientPlayNetworking.send(new DisplaySettingsC2S(
            be.getBlockPos(),
            be.getDisplayWidth(), be.getDisplayHeight(),
            be.getBrightness(), be.getOpacity(),
            be.getRotation(), be.getPitch(), be.getProjectionDistance(),
            be.getHorizontalOffset(),
            be.getAudioMode().name(),
            be.isAutoConnect()
        ));

        // Appearance index 0 is treated as "leave unchanged" and sends nothing. With N appearance
        // constants, only indices 1 to N-1 are sent, and anything out of range is dropped
        // silently.
        int defaultAppearance = DorlaLixClientConfig.getDefaultAppearance();
        if (defaultAppearance != 0) {
            DisplayAppearance[] values = DisplayAppearance.values();
            if (defaultAppearance >= 0 && defaultAppearance < values.length) {
                ClientPlayNetworking.send(new DisplayAppearanceC2S(
                    be.getBlockPos(), defaultAppearance));
            }
        }
    }
}
