/*
 * Lets the player start a camera or screen share from a small menu, then returns to the calling
 * screen. A trackType of "camera" shows a button calling publishCamera, and any other value shows
 * one calling publishScreen. Both buttons, Back and closing all reopen parent.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.livekit.DorlaLixMedia;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DeviceSelectionScreen extends Screen {
    private final Screen parent;
    private final String trackType;

    public DeviceSelectionScreen(Screen parent, String trackType) {
        super(Component.translatable("dorlalix.device.title"));
        this.parent = parent;
        this.trackType = trackType;
    }

    @Override
    protected void init() {
        int buttonWidth = 200;
        int centerX = this.width / 2 - buttonWidth / 2;
        // The 200-wide buttons are centered horizontally, starting 40 pixels above the middle,
        // with Back 30 pixels lower.
        int startY = this.height / 2 - 40;

        if ("camera".equals(trackType)) {
            addRenderableWidget(Button.builder(Component.literal("Default Camera"), b -> {
                DorlaLixMedia.publishCamera();
                this.minecraft.setScreen(parent);
            }).bounds(centerX, startY, buttonWidth, 20).build());
        } else {
            addRenderableWidget(Button.builder(Component.literal("Share Entire Screen"), b -> {
                DorlaLixMedia.publishScreen();
                this.minecraft.setScreen(parent);
            }).bounds(centerX, startY, buttonWidth, 20).build());
        }

        addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
            this.minecraft.setScreen(parent);
        }).bounds(centerX, startY + 30, buttonWidth, 20).build());
    }

    /**
     * Closing, for example with Escape, reopens the parent screen.
     */
    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }
}
