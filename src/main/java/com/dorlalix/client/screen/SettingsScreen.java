/*
 * Builds a single centered column of four cycle buttons followed by Done, with each button reading
 * its starting value from DorlaLixClientConfig and calling the matching setter on every change.
 * Rows are 24 pixels apart, starting 58 above the vertical center, e.g. height 240 puts rows at
 * 62, 86, 110 and 134, and Done at 158.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.config.DorlaLixClientConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Each control writes its value to DorlaLixClientConfig as soon as it changes. Done and Escape
 * only return to the parent.
 */
public class SettingsScreen extends Screen {

    private final Screen parent;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("dorlalix.menu.settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int bw = 250;
        // This is the left edge that centers the 250-wide column, e.g. width 480 gives 115.
        int centerX = this.width / 2 - bw / 2;
        int y = this.height / 2 - 58;

        // Proximity range setting (-1 means unlimited)
        addRenderableWidget(CycleButton.builder(val -> {
                    // -1 is the last value in the cycle and is shown with the unlimited label
                    // instead of a number.
                    if (val == -1) return Component.translatable("dorlalix.settings.proximity.unlimited");
                    return Component.translatable("dorlalix.settings.proximity", val);
                }, DorlaLixClientConfig.getProximityRange())
                .withValues(16, 32, 64, 128, 256, -1)
                .create(centerX, y, bw, 20,
                        Component.translatable("dorlalix.settings.proximity.label"),
                        (btn, val) -> DorlaLixClientConfig.setProximityRange(val)));
        y += 24;

        // Billboard position setting
        addRenderableWidget(CycleButton.builder(pos -> Component.literal(pos.name().substring(0,1) + pos.name().substring(1).toLowerCase()),
                        DorlaLixClientConfig.getWebcamPosition())
                .withValues(DorlaLixClientConfig.WebcamPosition.values())
                .create(centerX, y, bw, 20,
                        Component.literal("Billboard Position"),
                        (btn, val) -> DorlaLixClientConfig.setWebcamPosition(val)));
        y += 24;

        // Self-view side setting
        addRenderableWidget(CycleButton.builder(side -> Component.translatable("dorlalix.settings.webcam_side", side.name().substring(0,1) + side.name().substring(1).toLowerCase()),
                        DorlaLixClientConfig.getWebcamSide())
                .withValues(DorlaLixClientConfig.WebcamSide.values())
                .create(centerX, y, bw, 20,
                        Component.literal("Self View Side"),
                        (btn, val) -> DorlaLixClientConfig.setWebcamSide(val)));
        y += 24;

        // Self-view size setting
        addRenderableWidget(CycleButton.builder(size -> Component.translatable("dorlalix.settings.self_view", size.name().substring(0,1) + size.name().substring(1).toLowerCase()),
                        DorlaLixClientConfig.getSelfViewSize())
                .withValues(DorlaLixClientConfig.SelfViewSize.values())
                .create(centerX, y, bw, 20,
                        Component.literal("Self View Size"),
                        (btn, val) -> DorlaLixClientConfig.setSelfViewSize(val)));
        y += 24;

        // Done button
        addRenderableWidget(Button.builder(Component.literal("Done"), btn -> minecraft.setScreen(parent))
                .bounds(centerX, y, bw, 20).build());
    }

    @Override
    public void onClose() {
        // Escape behaves like Done, with nothing left to save.
        minecraft.setScreen(parent);
    }
}
