package com.dorlalix.client.screen;

import com.dorlalix.DorlaLixConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Screen shown in place of the menu when the server answered the handshake but DorlaLix is not
 * licensed there (trial over or never activated). It explains why streaming is unavailable and
 * offers the activation and Patreon pages, plus a way back.
 */
public class TrialExpiredScreen extends Screen {

    /**
     * Screen to restore on Back or Escape; a null parent leaves the game with no open screen.
     */
    private final Screen parent;

    public TrialExpiredScreen(Screen parent) {
        // The title is what narration reads; the visible headline is drawn separately in
        // extractRenderState.
        super(Component.literal("DorlaLix — not licensed on this server"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // At height 240, the text lines fall at 76, 100, 112 and 136 and the buttons at 152, 176
        // and 200. Each button is 20 px tall, leaving 4 px gaps.
        int btnW = 200;
        int centerX = width / 2;
        // The three buttons stack 24 px apart below the text block, whose last line is drawn at
        // centre plus 16.
        int btnY = height / 2 + 32;

        // Opening a link goes through the platform handler and leaves this screen open.
        addRenderableWidget(Button.builder(Component.literal("Activate DorlaLix"),
            btn -> Util.getPlatform().openUri(java.net.URI.create(DorlaLixConstants.ACTIVATE_URL)))
            .bounds(centerX - btnW / 2, btnY, btnW, 20)
            .build());

        addRenderableWidget(Button.builder(Component.literal("Support on Patreon"),
            btn -> Util.getPlatform().openUri(java.net.URI.create(DorlaLixConstants.PATREON_URL)))
            .bounds(centerX - btnW / 2, btnY + 24, btnW, 20)
            .build());

        addRenderableWidget(Button.builder(Component.literal("Back"),
            btn -> minecraft.setScreen(parent))
            .bounds(centerX - btnW / 2, btnY + 48, btnW, 20)
            .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Background and buttons first, then the text over them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        Minecraft mc = Minecraft.getInstance();
        int centerX = width / 2;
        // The text lines use offsets 0, 24, 36 and 60 from this point.
        int topY = height / 2 - 44;

        // Colours are ARGB with full alpha: the title is orange and bold, the explanation light
        // grey and the owner hint a darker grey.
        graphics.centeredText(mc.font,
            Component.literal("DorlaLix is not licensed on this server")
                .withStyle(s -> s.withBold(true)),
            centerX, topY, 0xFFFF8855);

        graphics.centeredText(mc.font,
            Component.literal("The trial has ended or no license was activated,"),
            centerX, topY + 24, 0xFFDDDDDD);

        graphics.centeredText(mc.font,
            Component.literal("so streaming is turned off here."),
            centerX, topY + 36, 0xFFDDDDDD);

        graphics.centeredText(mc.font,
            Component.literal("Server owners: /dorlalix activate <code>"),
            centerX, topY + 60, 0xFFAAAAAA);
    }

    @Override
    public void onClose() {
        // Escape and Back both return to the parent rather than closing every screen.
        minecraft.setScreen(parent);
    }
}
