/*
 * Shows progress while the native libraries bundled in the mod JAR are extracted, and lets the
 * user continue, retry or back out. init adds three buttons and, when the shared
 * NativeDownloadState is IDLE and this screen has not yet started a run, launches extraction on a
 * daemon thread. Each frame, extractRenderState reads the shared stage to set which buttons show,
 * where Cancel sits, how far the bar is filled, and the status and error lines. Cancel and
 * Continue both reset the shared state on the way out; Retry resets it and launches a new thread.
 */
package com.dorlalix.client.screen;

import com.dorlalix.DorlaLixNatives;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Extraction progress screen for Mac/Linux platforms.
 * <p>
 * Extraction runs on a background thread and progress is polled from
 * {@link NativeDownloadState} while this screen renders.
 */
public class NativeDownloadScreen extends Screen {

    private static final int CONTENT_WIDTH = 360;
    private static final int BAR_HEIGHT = 12;
    private static final int BAR_BG = 0xFF202020;
    private static final int BAR_FILL = 0xFF55AA55;
    private static final int BAR_FILL_ERR = 0xFFAA5555;
    private static final int BORDER = 0xFF606060;

    private final Screen parent;

    private Button cancelButton;
    private Button retryButton;
    private Button continueButton;

    /**
     * Guards against a second extraction thread when init runs again on resize before the worker
     * has moved the shared stage away from IDLE.
     */
    private boolean extractionStarted = false;

    public NativeDownloadScreen(Screen parent) {
        super(Component.literal("Streaming setup"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        int btnW = 170;
        // The buttons start 60 pixels below the vertical center; extractRenderState later moves
        // Cancel and Retry sideways but keeps this y.
        int btnY = height / 2 + 60;

        cancelButton = addRenderableWidget(Button.builder(
                        Component.literal("Cancel (receive-only)"),
                        btn -> cancel())
                .bounds(centerX - btnW - 4, btnY, btnW, 20).build());

        retryButton = addRenderableWidget(Button.builder(
                        Component.literal("Retry"),
                        btn -> retry())
                .bounds(centerX + 4, btnY, btnW, 20).build());

        continueButton = addRenderableWidget(Button.builder(
                        Component.literal("Continue"),
                        btn -> finishAndReturn())
                .bounds(centerX - btnW / 2, btnY + 24, btnW, 20).build());

        // Extraction starts automatically only from IDLE, so reopening the screen while a previous
        // run is active or finished just shows that run's stage.
        if (NativeDownloadState.getStage() == NativeDownloadState.Stage.IDLE && !extractionStarted) {
            startExtraction();
        }
    }

    private void startExtraction() {
        extractionStarted = true;
        // The worker is a daemon thread so it does not keep the JVM alive if the game exits
        // mid-extraction; this screen only observes its progress through NativeDownloadState.
        Thread t = new Thread(() -> NativeDownloader.extractFromJar(DorlaLixNatives.BUNDLED_NATIVE_VERSION), "DorlaLix-NativeExtract");
        t.setDaemon(true);
        t.start();
    }

    private void cancel() {
        // The parent is shown first and the shared state is reset afterwards, so a later visit
        // starts from IDLE and extracts again.
        minecraft.setScreen(parent);
        NativeDownloadState.reset();
    }

    private void retry() {
        // Resetting before the new thread starts keeps the reset from overwriting stages the new
        // worker reports.
        NativeDownloadState.reset();
        extractionStarted = false;
        startExtraction();
    }

    /**
     * Leaving through this button opens DorlaLixMenuScreen on top of the original parent
     * instead of returning to the parent directly.
     */
    private void finishAndReturn() {
        // Resetting on exit returns the shared stage to IDLE, so reopening this screen starts a
        // fresh extraction.
        NativeDownloadState.reset();
        minecraft.setScreen(new DorlaLixMenuScreen(parent));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Button state is recomputed every frame from the polled stage, because the worker thread
        // changes it without notifying the screen.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        NativeDownloadState.Stage stage = NativeDownloadState.getStage();
        boolean done = stage == NativeDownloadState.Stage.DONE;
        // FAILED and CANCELLED are treated alike: Retry appears and the status shows the error
        // text, if any. IDLE counts as neither active, done nor failed.
        boolean failed = stage == NativeDownloadState.Stage.FAILED || stage == NativeDownloadState.Stage.CANCELLED;
        boolean active = stage == NativeDownloadState.Stage.DOWNLOADING ||
                stage == NativeDownloadState.Stage.VERIFYING ||
                stage == NativeDownloadState.Stage.EXTRACTING;

        // Apply visibility based on current state.
        cancelButton.visible = !done;
        // Cancel is visible in every stage except DONE, where Continue replaces it as the way out.
        cancelButton.active = true;
        retryButton.visible = failed;
        continueButton.visible = done;

        int centerX = width / 2;
        // Text and bar are laid out from 80 pixels above center, e.g. height 240 puts the header
        // at 40, the bar at 106, the status at 124 and any error at 138.
        int topY = height / 2 - 80;
        int leftX = centerX - CONTENT_WIDTH / 2;

        // Reposition the cancel button based on whether retry shows.
        int btnW = 170;
        // The 170 width must match init: with Retry shown, Cancel sits left of center and Retry
        // right; otherwise Cancel is centered alone.
        if (failed) {
            cancelButton.setX(centerX - btnW - 4);
            retryButton.setX(centerX + 4);
        } else {
            cancelButton.setX(centerX - btnW / 2);
        }

        Minecraft mc = Minecraft.getInstance();

        // Header
        graphics.centeredText(mc.font,
                Component.literal("Mac / Linux streaming setup").withStyle(s -> s.withBold(true)),
                centerX, topY, 0xFFFFCC55);

        graphics.centeredText(mc.font,
                Component.literal("Video capture on this platform uses additional libraries"),
                centerX, topY + 18, 0xFFDDDDDD);

        graphics.centeredText(mc.font,
                Component.literal("(FFmpeg + OpenCV) bundled inside the mod JAR."),
                centerX, topY + 30, 0xFFDDDDDD);

        graphics.centeredText(mc.font,
                Component.literal("Extracting to your config directory once per version."),
                centerX, topY + 42, 0xFFAAAAAA);

        // Progress bar: half-filled while working, full when done
        int barY = topY + 66;
        int barX = leftX;
        int barW = CONTENT_WIDTH;

        graphics.fill(barX - 1, barY - 1, barX + barW + 1, barY + BAR_HEIGHT + 1, BORDER);
        graphics.fill(barX, barY, barX + barW, barY + BAR_HEIGHT, BAR_BG);

        int fillColor = failed ? BAR_FILL_ERR : BAR_FILL;
        // The bar does not track real progress: it is empty in IDLE, half filled while any working
        // stage is active, full on DONE, and left empty on failure.
        if (active) {
            graphics.fill(barX, barY, barX + barW / 2, barY + BAR_HEIGHT, fillColor);
        } else if (done) {
            graphics.fill(barX, barY, barX + barW, barY + BAR_HEIGHT, fillColor);
        }

        // Status line
        String statusText = buildStatusText(stage);
        // Stages not listed, IDLE and the three working stages, share the default color.
        int statusColor = switch (stage) {
            case DONE -> 0xFF55FF55;
            case FAILED -> 0xFFFF5555;
            case CANCELLED -> 0xFF888888;
            default -> 0xFFDDDDDD;
        };
        graphics.centeredText(mc.font, Component.literal(statusText), centerX, barY + BAR_HEIGHT + 6, statusColor);

        // Error message below status
        String err = NativeDownloadState.getErrorMessage();
        // The error line appears only in failed stages, and only when the worker has set a
        // message.
        if (failed && err != null) {
            graphics.centeredText(mc.font, Component.literal(err), centerX, barY + BAR_HEIGHT + 20, 0xFFFF8888);
        }
    }

    private String buildStatusText(NativeDownloadState.Stage stage) {
        return switch (stage) {
            // In IDLE, the text depends on whether this screen launched a thread, so it shows
            // "Starting..." until the worker reports its first stage.
            case IDLE -> extractionStarted ? "Starting..." : "Preparing...";
            case DOWNLOADING, VERIFYING, EXTRACTING -> "Extracting native libraries...";
            case DONE -> "Setup complete";
            case FAILED -> "Extraction failed";
            case CANCELLED -> "Cancelled";
        };
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is disabled, so leaving requires one of the buttons.
        return false;
    }

    @Override
    public void onClose() {
        // Any other close request behaves like Cancel: the parent is restored and the shared state
        // is reset.
        cancel();
    }
}
