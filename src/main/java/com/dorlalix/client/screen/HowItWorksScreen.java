/*
 * Shows a centered, scrollable panel that explains the mod's features and privacy, in one of two
 * modes chosen by whether onAccept is null. init sizes the panel and content area from the screen
 * size, then adds either three link buttons plus Close, or a checkbox with Accept and Cancel. The
 * background pass draws the panel and the clipped text, and measures the text's total height as it
 * goes. The measured contentHeight and scrollOffset are shared by the scrollbar drawing and by the
 * wheel, click and drag handlers, so scrolling only works once a drawn frame has found the text
 * taller than its area.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.config.DorlaLixClientConfig;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * "How DorlaLix Works" info screen with feature explanations,
 * privacy details, and link buttons.
 * <p>
 * When {@code onAccept} is non-null, the screen switches to "first-use"
 * mode: it shows a "Don't show this again" checkbox plus accept / cancel
 * buttons instead of the normal help-page buttons.
 */
public class HowItWorksScreen extends Screen {

    /**
     * Opened by the three link buttons in help mode; URI.create runs only when a button is
     * clicked, so a malformed string would throw at click time rather than at class load.
     */
    private static final String CURSEFORGE_URL = "https://www.curseforge.com/minecraft/mc-mods/dorlalix-live";
    private static final String TBA_URL = "https://learn.example/en/?utm_source=dorlalix&utm_medium=in-game";
    private static final String DISCORD_URL = "https://discord.gg/cdsspRR5mu";

    /**
     * Inset from the panel's left and top edges to the text; content width loses this on both
     * sides.
     */
    private static final int PANEL_PADDING = 20;
    private static final int LINE_HEIGHT = 12;
    private static final int SECTION_SPACING = 14;
    /**
     * Pixels at the panel bottom kept free of scrolling text for the button row; first-use mode
     * adds 20 more for the checkbox row.
     */
    private static final int BOTTOM_RESERVED = 35;

    private static final int TITLE_COLOR = 0xFFFFD700;      // Gold
    private static final int SECTION_COLOR = 0xFF55FFFF;   // Cyan for section headers
    private static final int TEXT_COLOR = 0xFFFFFFFF;       // White
    private static final int BULLET_COLOR = 0xFFAAAAAA;    // Light gray for bullets
    private static final int MUTED_COLOR = 0xFF888888;     // Gray for footer

    private static final int GRADIENT_TOP = 0xD0080808;
    private static final int GRADIENT_BOTTOM = 0xC0181818;
    private static final int BORDER_LIGHT = 0xFF606060;
    private static final int BORDER_DARK = 0xFF202020;
    private static final int BORDER_INNER = 0xFF505050;

    /**
     * SCROLL_SPEED is pixels moved per unit of wheel delta, so one notch of 1.0 shifts the text by
     * 10 pixels.
     */
    private static final int SCROLLBAR_WIDTH = 6;
    private static final int SCROLL_SPEED = 10;

    // Scroll state
    private double scrollOffset = 0;
    /**
     * Zero until the first background pass measures the text, so no scrollbar or scrolling exists
     * before then.
     */
    private int contentHeight = 0;
    /**
     * Set on a left click inside the scrollbar track and cleared on left release; while true,
     * drags move the text and the thumb stays highlighted.
     */
    private boolean isDraggingScrollbar = false;

    // Panel dimensions (computed in init)
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int contentAreaTop;
    private int contentAreaBottom;
    private int contentAreaHeight;

    private final Screen parent;
    /**
     * Null selects the normal help page; non-null selects first-use mode, and the callback runs
     * only from Accept, never from Cancel or Escape.
     */
    private final Runnable onAccept;
    private Checkbox dontShowCheckbox;

    /**
     * When {@code onAccept} is non-null, the screen shows accept / cancel
     * buttons and a "Don't show this again" checkbox. On accept, the checkbox
     * state is persisted via {@link DorlaLixClientConfig#setPrivacyAcknowledged},
     * then {@code onAccept} runs.
     */
    public HowItWorksScreen(Screen parent, Runnable onAccept) {
        super(Component.translatable("dorlalix.howitworks.title"));
        this.parent = parent;
        this.onAccept = onAccept;
    }

    @Override
    protected void init() {
        // The panel is capped at 420x340 and keeps 20 pixels of margin per side on small screens,
        // e.g. a 480x320 screen gives a 420x280 panel at left 30, top 20.
        panelWidth = Math.min(420, width - 40);
        panelHeight = Math.min(340, height - 40);
        panelLeft = (width - panelWidth) / 2;
        panelTop = (height - panelHeight) / 2;

        contentAreaTop = panelTop + PANEL_PADDING;
        // When in first-use mode the bottom row hosts a checkbox above the buttons,
        // so reserve a touch more space.
        int bottomReserved = onAccept != null ? BOTTOM_RESERVED + 20 : BOTTOM_RESERVED;
        // Continuing that example, help mode ends the text area at 265 (height 225) and first-use
        // mode at 245 (height 205).
        contentAreaBottom = panelTop + panelHeight - bottomReserved;
        contentAreaHeight = contentAreaBottom - contentAreaTop;

        // Re-clamps a scroll kept across a resize into 0..contentHeight-contentAreaHeight, using
        // the height measured before the resize; the outer max keeps the range valid when the text
        // fits.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - contentAreaHeight)));

        // Buttons sit 28 pixels above the panel bottom, inside the reserved strip; the checkbox
        // goes 22 pixels above them.
        int buttonRowY = panelTop + panelHeight - 28;
        int spacing = 4;
        if (onAccept != null) {
            // First-use mode: "Don't show this again" checkbox (top), Accept/Cancel buttons (bottom).
            int acceptW = 90, cancelW = 70;
            int totalW = acceptW + cancelW + spacing;
            int x = (width - totalW) / 2;

            // The checkbox is stored in a field so the Accept handler can read its state when
            // clicked.
            dontShowCheckbox = Checkbox.builder(
                            Component.translatable("dorlalix.privacy.dontshow"),
                            font)
                    .pos(panelLeft + PANEL_PADDING, buttonRowY - 22)
                    .build();
            addRenderableWidget(dontShowCheckbox);

            // Leaving the box unchecked persists nothing, so the acknowledgement stays unset, but
            // onAccept still runs.
            addRenderableWidget(Button.builder(Component.translatable("dorlalix.privacy.accept"), btn -> {
                if (dontShowCheckbox.selected()) {
                    DorlaLixClientConfig.setPrivacyAcknowledged(true);
                }
                // The parent is restored before onAccept runs, so any screen the callback opens
                // replaces the parent instead of being replaced by it.
                minecraft.setScreen(parent);
                onAccept.run();
            }).bounds(x, buttonRowY, acceptW, 20).build());

            addRenderableWidget(Button.builder(Component.translatable("dorlalix.privacy.cancel"),
                    btn -> minecraft.setScreen(parent))
                    .bounds(x + acceptW + spacing, buttonRowY, cancelW, 20).build());
        } else {
            // Normal help page mode.
            int cfW = 80, tbaW = 120, discordW = 70, closeW = 70;
            // The four buttons total 352 pixels with three 4-pixel gaps; on a 480-wide screen the
            // row starts at x=64, and each button advances x by its width plus the gap.
            int totalW = cfW + tbaW + discordW + closeW + spacing * 3;
            int x = (width - totalW) / 2;

            addRenderableWidget(Button.builder(Component.translatable("dorlalix.howitworks.link.curseforge"),
                    btn -> Util.getPlatform().openUri(java.net.URI.create(CURSEFORGE_URL)))
                    .bounds(x, buttonRowY, cfW, 20).build());
            x += cfW + spacing;

            addRenderableWidget(Button.builder(Component.translatable("dorlalix.howitworks.link.tba"),
                    btn -> Util.getPlatform().openUri(java.net.URI.create(TBA_URL)))
                    .bounds(x, buttonRowY, tbaW, 20).build());
            x += tbaW + spacing;

            addRenderableWidget(Button.builder(Component.translatable("dorlalix.howitworks.link.discord"),
                    btn -> Util.getPlatform().openUri(java.net.URI.create(DISCORD_URL)))
                    .bounds(x, buttonRowY, discordW, 20).build());
            x += discordW + spacing;

            addRenderableWidget(Button.builder(Component.translatable("dorlalix.howitworks.close"),
                    btn -> minecraft.setScreen(parent))
                    .bounds(x, buttonRowY, closeW, 20).build());
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // All text is drawn in the background pass, so the widgets added in init render over it.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        graphics.fillGradient(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight,
                GRADIENT_TOP, GRADIENT_BOTTOM);

        // Border: light top/left, dark bottom/right
        graphics.horizontalLine(panelLeft, panelLeft + panelWidth - 1, panelTop, BORDER_LIGHT);
        graphics.verticalLine(panelLeft, panelTop, panelTop + panelHeight - 1, BORDER_LIGHT);
        graphics.horizontalLine(panelLeft, panelLeft + panelWidth - 1, panelTop + panelHeight - 1, BORDER_DARK);
        graphics.verticalLine(panelLeft + panelWidth - 1, panelTop, panelTop + panelHeight - 1, BORDER_DARK);
        // Inner border line
        graphics.horizontalLine(panelLeft + 1, panelLeft + panelWidth - 2, panelTop + 1, BORDER_INNER);
        graphics.verticalLine(panelLeft + 1, panelTop + 1, panelTop + panelHeight - 2, BORDER_INNER);

        // Content area with scissor clipping
        graphics.enableScissor(panelLeft + 1, contentAreaTop, panelLeft + panelWidth - 1, contentAreaBottom);

        // needsScroll uses the height measured on the previous frame, so the first frame wraps
        // text without the scrollbar gap and later frames may rewrap narrower.
        int textX = panelLeft + PANEL_PADDING;
        boolean needsScroll = contentHeight > contentAreaHeight;
        int scrollbarSpace = needsScroll ? SCROLLBAR_WIDTH + 4 : 0;
        int contentWidth = panelWidth - PANEL_PADDING * 2 - scrollbarSpace;

        // Shifting the start upward by the scroll offset, with the scissor region above, hides
        // lines that move outside the content area.
        int startY = contentAreaTop - (int) scrollOffset;
        int endY = renderContent(graphics, textX, startY, contentWidth);
        // Stores the measured height each frame for the scrollbar and input handlers; it depends
        // on the current wrap width and language strings.
        contentHeight = endY - startY;

        graphics.disableScissor();

        // Scrollbar
        if (needsScroll) {
            // Drawn after the scissor is disabled, so the track is not clipped.
            renderScrollbar(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Adds nothing to the default; all custom drawing happens in extractBackground.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the title, two headed sections of bullets and a centered footer from top to bottom,
     * threading y through each helper, and returns the y just below the last footer line so the
     * caller can compute the total height.
     */
    private int renderContent(GuiGraphicsExtractor graphics, int textX, int y, int contentWidth) {
        // Title
        graphics.centeredText(font, Component.translatable("dorlalix.howitworks.title")
                .withStyle(s -> s.withColor(TITLE_COLOR).withBold(true)), width / 2, y, TITLE_COLOR);
        // The title is centered on the screen's midline, which is also the panel's midline because
        // init centers the panel.
        y += LINE_HEIGHT + 14;

        // --- Features ---
        graphics.text(font, Component.translatable("dorlalix.howitworks.section.features")
                .withStyle(s -> s.withColor(SECTION_COLOR).withBold(true)), textX, y, SECTION_COLOR, true);
        y += LINE_HEIGHT + 4;

        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.webcam");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.screen");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.proximity");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.stop");
        y += SECTION_SPACING;

        // --- Privacy & Security ---
        graphics.text(font, Component.translatable("dorlalix.howitworks.section.privacy")
                .withStyle(s -> s.withColor(SECTION_COLOR).withBold(true)), textX, y, SECTION_COLOR, true);
        y += LINE_HEIGHT + 4;

        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.nodata");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.livekit");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.norecord");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.range");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.lednotice");
        y += SECTION_SPACING;

        // --- Note (footer) ---
        List<FormattedCharSequence> footerLines = font.split(
                Component.translatable("dorlalix.howitworks.footer")
                        .withStyle(s -> s.withColor(MUTED_COLOR)),
                contentWidth);
        // Each wrapped footer line is centered by its own measured width, so short last lines stay
        // centered.
        for (FormattedCharSequence line : footerLines) {
            int lineWidth = font.width(line);
            graphics.text(font, line, width / 2 - lineWidth / 2, y, MUTED_COLOR, true);
            y += LINE_HEIGHT;
        }

        return y;
    }

    /**
     * Draws one bullet glyph at x and wraps the translated text into the width left after it;
     * every wrapped line, including continuations, starts at x plus the bullet width so the text
     * forms a hanging indent, and the returned y is LINE_HEIGHT per wrapped line below the input.
     */
    private int renderBullet(GuiGraphicsExtractor graphics, int x, int y, int maxWidth, String translationKey) {
        // Render bullet character with first line
        String bullet = "  \u2022 ";
        int bulletWidth = font.width(bullet);
        // The bullet width comes from the font, so the indent follows the font rather than a fixed
        // pixel count.
        int availableWidth = maxWidth - bulletWidth;

        graphics.text(font, Component.literal(bullet).withStyle(s -> s.withColor(BULLET_COLOR)),
                x, y, BULLET_COLOR, true);

        Component text = Component.translatable(translationKey)
                .withStyle(s -> s.withColor(TEXT_COLOR));

        // Wrap text with indent for continuation lines
        List<FormattedCharSequence> lines = font.split(text, availableWidth);
        for (FormattedCharSequence line : lines) {
            graphics.text(font, line, x + bulletWidth, y, TEXT_COLOR, true);
            y += LINE_HEIGHT;
        }

        return y;
    }

    /**
     * Only called when the text is taller than the area, so contentHeight is positive and the
     * division below is defined.
     */
    private void renderScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int scrollbarX = panelLeft + panelWidth - SCROLLBAR_WIDTH - 4;
        graphics.fill(scrollbarX, contentAreaTop,
                scrollbarX + SCROLLBAR_WIDTH, contentAreaBottom,
                0x80000000);

        // The thumb shrinks in proportion to the visible share but never below 20 pixels, e.g.
        // area 285 and text 570 give ratio 0.5 and a 142-pixel thumb.
        float visibleRatio = (float) contentAreaHeight / contentHeight;
        int thumbHeight = Math.max(20, (int) (contentAreaHeight * visibleRatio));
        int maxScroll = contentHeight - contentAreaHeight;
        float scrollRatio = maxScroll > 0 ? (float) scrollOffset / maxScroll : 0;
        // The thumb travels over the track length minus its own height; with maxScroll 285 and
        // offset 95 the ratio is about 0.33, placing the thumb 47 pixels below the area top.
        int thumbY = contentAreaTop + (int) ((contentAreaHeight - thumbHeight) * scrollRatio);

        // Hover is tested against the thumb only, not the whole track.
        boolean hovered = mouseX >= scrollbarX && mouseX <= scrollbarX + SCROLLBAR_WIDTH &&
                mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        int thumbColor = isDraggingScrollbar || hovered ? 0xFFAAAAAA : 0xFF666666;

        graphics.fill(scrollbarX, thumbY,
                scrollbarX + SCROLLBAR_WIDTH, thumbY + thumbHeight,
                thumbColor);
    }

    // --- Scroll interaction ---

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Wheel input is consumed only when the text overflows; otherwise it passes to the default
        // handling.
        if (contentHeight > contentAreaHeight) {
            // A positive vertical amount means scrolling up, so it lowers the offset; from offset
            // 0, a delta of -1 moves to 10, then the offset is clamped into range.
            scrollOffset -= verticalAmount * SCROLL_SPEED;
            int maxScroll = contentHeight - contentAreaHeight;
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean focused) {
        double mouseX = event.x();
        double mouseY = event.y();
        // Only the left button, and only while a scrollbar is shown, can start a drag.
        if (event.button() == 0 && contentHeight > contentAreaHeight) {
            int scrollbarX = panelLeft + panelWidth - SCROLLBAR_WIDTH - 4;
            // A hit anywhere on the full track height starts dragging and jumps the text to that
            // position; clicks elsewhere go to the widgets.
            if (mouseX >= scrollbarX && mouseX <= scrollbarX + SCROLLBAR_WIDTH &&
                    mouseY >= contentAreaTop && mouseY <= contentAreaBottom) {
                isDraggingScrollbar = true;
                updateScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.mouseClicked(event, focused);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any left release ends dragging, even one outside the track.
        if (event.button() == 0) {
            isDraggingScrollbar = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Drags are taken over only after a track click started them, so dragging elsewhere still
        // reaches the widgets.
        if (isDraggingScrollbar) {
            updateScrollFromMouse(event.y());
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    /**
     * Maps the mouse's absolute position on the track to a scroll position, rather than moving by
     * the drag delta.
     */
    private void updateScrollFromMouse(double mouseY) {
        // Positions above or below the track clamp to 0 or 1, e.g. a pointer at the track midpoint
        // gives 0.5 and scrolls to half of maxScroll.
        float ratio = (float) (mouseY - contentAreaTop) / contentAreaHeight;
        ratio = Math.max(0, Math.min(1, ratio));
        int maxScroll = contentHeight - contentAreaHeight;
        // maxScroll is positive whenever this runs, because both callers require the text to
        // overflow first.
        scrollOffset = ratio * maxScroll;
    }

    @Override
    public void onClose() {
        // Escape returns to the parent without running onAccept, so in first-use mode it acts like
        // Cancel.
        minecraft.setScreen(parent);
    }
}
