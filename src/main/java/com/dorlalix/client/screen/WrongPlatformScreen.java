/*
 * Shows a static, centred notice that the installed jar targets a different platform than the
 * running session, together with a single Back button. The parent screen and both platform names
 * are fixed at construction. `init` lays out the button, and `extractRenderState` draws every text
 * line each frame, offset from the screen's vertical centre. Both the button and `onClose` hand
 * control back to the stored parent screen.
 */
package com.dorlalix.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen shown when the installed DorlaLix jar was built for a different
 * platform than the one this Minecraft session is running on. It tells the
 * player which variant to download and offers a way back.
 */
public class WrongPlatformScreen extends Screen {

    private final Screen parent;
    private final String jarPlatform;
    private final String runtimePlatform;

    public WrongPlatformScreen(Screen parent, String jarPlatform, String runtimePlatform) {
        super(Component.literal("DorlaLix — wrong platform variant"));
        this.parent = parent;
        this.jarPlatform = jarPlatform;
        this.runtimePlatform = runtimePlatform;
    }

    @Override
    protected void init() {
        // "Back" button returning to the parent screen.
        int btnW = 200;
        // The text block starts at height/2 - 80 and its last line sits at topY + 96, which is
        // height/2 + 16. The button therefore lands 64 pixels below the text; with height 240, the
        // text runs from y 40 to 136 and the button sits at 200.
        int btnY = height / 2 + 80;

        // The x position is width/2 - 100, so the 200-wide, 20-high button is centred
        // horizontally.
        addRenderableWidget(Button.builder(Component.literal("Back"),
            btn -> minecraft.setScreen(parent))
            .bounds(width / 2 - btnW / 2, btnY, btnW, 20)
            .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        Minecraft mc = Minecraft.getInstance();
        int centerX = width / 2;
        // The lines below use offsets 0, 24, 36, 60, 72 and 96 from this point, which groups them
        // as title, platform pair, download instructions and receive-only note.
        int topY = height / 2 - 80;

        graphics.centeredText(mc.font,
            Component.literal("Wrong DorlaLix variant installed")
                .withStyle(s -> s.withBold(true)),
            centerX, topY, 0xFFFF8855);

        graphics.centeredText(mc.font,
            Component.literal("This JAR is built for: " + jarPlatform),
            centerX, topY + 24, 0xFFDDDDDD);

        graphics.centeredText(mc.font,
            Component.literal("Your platform is: " + runtimePlatform),
            centerX, topY + 36, 0xFFDDDDDD);

        // `runtimePlatform` is reused here so the message names the exact variant the player must
        // download.
        graphics.centeredText(mc.font,
            Component.literal("Download the " + runtimePlatform
                + " variant of DorlaLix"),
            centerX, topY + 60, 0xFFAAAAAA);

        graphics.centeredText(mc.font,
            Component.literal("and replace the file in your mods/ folder."),
            centerX, topY + 72, 0xFFAAAAAA);

        graphics.centeredText(mc.font,
            Component.literal("Receive-only mode (watching others' streams) still works."),
            centerX, topY + 96, 0xFF888888);
    }

    @Override
    public void onClose() {
        // Escape goes back to the parent screen, just as the Back button does, instead of simply
        // dismissing this screen.
        minecraft.setScreen(parent);
    }
}
