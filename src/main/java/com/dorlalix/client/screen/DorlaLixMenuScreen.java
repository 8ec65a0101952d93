package com.dorlalix.client.screen;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.JavaCvNativeLoader;
import com.dorlalix.client.capture.NativeBundleCache;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.network.payloads.RequestShareC2S;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.RevokeShareC2S;
import com.dorlalix.network.payloads.StreamUpdateC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Main in-game menu screen for DorlaLix.
 *
 * <p>Layout is a <b>vertically centered, fixed-width block of two card columns</b>:
 * CAMERA on the left, SCREEN on the right. Each card groups a device picker above its
 * action button; the desktop-audio toggle lives in the screen-share card. Picker labels
 * are rendered as <b>card section headers</b>.
 *
 * <p>Below the cards sit the optional Share-to-Web button and the How-it-works / Settings
 * footer; a status banner is drawn above the cards, and a dimmed overlay covers the cards
 * while features are unavailable.
 */
public class DorlaLixMenuScreen extends Screen {

    // Layout constants (physical pixels)
    private static final int CARD_WIDTH = 184;
    private static final int CARD_GUTTER = 8;
    private static final int LAYOUT_WIDTH = CARD_WIDTH * 2 + CARD_GUTTER; // 376
    private static final int CARD_PAD = 6;
    private static final int INNER_WIDTH = CARD_WIDTH - CARD_PAD * 2; // 172
    private static final int PREVIEW_HEIGHT = 36;
    private static final int PICKER_HEIGHT = 20;
    private static final int PRIMARY_HEIGHT = 24;  // Start/Stop Camera, Start/Stop Sharing
    private static final int FOOTER_BUTTON_HEIGHT = 20;
    private static final int BANNER_HEIGHT = 12;

    private static final int CARD_FILL = 0xFF555555;
    private static final int CARD_BEVEL_LIGHT = 0xFF8B8B8B;
    private static final int CARD_BEVEL_DARK = 0xFF373737;
    private static final int PREVIEW_FILL = 0xFF111111;
    private static final int PREVIEW_BORDER = 0xFF373737;
    private static final int HEADER_COLOR = 0xFFFFFFFF;
    private static final int PLACEHOLDER_COLOR = 0xFFAAAAAA;
    private static final int BANNER_IDLE_COLOR = 0xFFAAAAAA;
    private static final int BANNER_LIVE_COLOR = 0xFF55FF55; // light green = active
    private static final int OVERLAY_DIM = 0xC0000000;
    private static final int OVERLAY_TEXT = 0xFFFFFFFF;

    private final Screen parent;

    private Button cameraButton;
    private Button screenShareButton;
    private CycleButton<Boolean> desktopAudioButton;
    private CycleButton<Integer> monitorButton;
    private CycleButton<Integer> webcamButton;
    private Button shareWebButton;

    private boolean canUseFeatures;
    private Component blockedOverlayText; // top-level gate (license / handshake / media init)

    // Computed layout (set in init, consumed by render)
    private int layoutLeft;
    private int cardsTop;
    private int cardsBottom;
    private int leftCardLeft;
    private int rightCardLeft;
    private int previewTop;
    private int cameraButtonY;
    private int screenButtonY;

    public DorlaLixMenuScreen(Screen parent) {
        super(Component.translatable("dorlalix.menu.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Platform mismatch gate: hard error screen — nothing interactive renders.
        if (DorlaLixClientState.isPlatformMismatched()) {
            // Shown in place of this menu. The early return skips all layout, so the render guards
            // keep this instance from drawing.
            minecraft.setScreen(new WrongPlatformScreen(parent,
                    DorlaLixClientState.getJarPlatform(),
                    DorlaLixClientState.getRuntimePlatform()));
            return;
        }

        // Trial-mode gate: only trust the license bit once the handshake reply has arrived.
        if (DorlaLixClientState.getHandshakeState() == DorlaLixClientState.HandshakeState.RECEIVED
                && !DorlaLixClientState.isLicenseValid()) {
            minecraft.setScreen(new TrialExpiredScreen(parent));
            return;
        }

        // Natives not set up this session: adopt a bundle already installed on disk, if any.
        if (!PlatformUtil.isWindows() && !NativeDownloadState.isSessionSetupComplete()) {
            String platform = NativeDownloader.currentPlatform();
            NativeBundleCache.findInstalledBundle(platform)
                    .ifPresent(version -> NativeDownloadState.markPreInstalled(platform, version));
        }

        // Still not set up with a licensed, connected session: go to the download screen.
        if (!PlatformUtil.isWindows()
                && DorlaLixClientState.getHandshakeState() == DorlaLixClientState.HandshakeState.RECEIVED
                && DorlaLixClientState.isLicenseValid()
                && !NativeDownloadState.isSessionSetupComplete()) {
            minecraft.setScreen(new NativeDownloadScreen(parent));
            return;
        }

        boolean mediaReady = DorlaLixMedia.ensureInitialized();

        // Load the JavaCV natives of the active bundle before detecting webcams.
        if (!PlatformUtil.isWindows() && NativeDownloadState.getBundleVersion() != null) {
            JavaCvNativeLoader.ensureLoaded(NativeDownloadState.getBundleVersion());
        }

        // Lazy device enumeration. Sources required to compute initial cycle state.
        DorlaLixMedia.ensureDevicesInitialized();

        // ==================== Compute layout ====================
        boolean shareWebVisible = DorlaLixClientState.isServerAllowsWebSharing();
        // Camera card height, built from top to bottom: padding, a 10 px header, a 4 px gap, the
        // preview, 8 px, the picker, 6 px, the primary button, and padding. That is
        // 6+10+4+36+8+20+6+24+6 = 120.
        int cameraCardHeight = CARD_PAD + 10 + 4 + PREVIEW_HEIGHT + 8 + PICKER_HEIGHT + 6 + PRIMARY_HEIGHT + CARD_PAD;
        // The screen card adds one more picker-height row plus a gap for the desktop-audio toggle:
        // 120 + 20 + 6 = 146. The spacing after the picker is really 6 px in the Y math below,
        // which matches CARD_PAD here only because both are 6.
        int screenCardHeight = cameraCardHeight + PICKER_HEIGHT + CARD_PAD; // extra: desktop-audio toggle
        // The grid height follows the taller right card, so cardsBottom, the footer and the
        // overlay all use 146, even though the left card is drawn shorter.
        int tallestCard = screenCardHeight; // both columns share the grid height

        int footerTopRowHeight = shareWebVisible ? PRIMARY_HEIGHT : 0;
        int footerHeight = footerTopRowHeight + FOOTER_BUTTON_HEIGHT;

        // Total block height: banner, a 4 px gap, the cards, a 6 px gap, and the footer. Without
        // web sharing this is 12+4+146+6+20 = 188, and with it 212. Centering divides the leftover
        // space by two; on a window shorter than the block the result goes negative.
        int totalHeight = BANNER_HEIGHT + 4 + tallestCard + 6 + footerHeight;
        int startY = (this.height - totalHeight) / 2;

        this.layoutLeft = (this.width - LAYOUT_WIDTH) / 2;
        this.cardsTop = startY + BANNER_HEIGHT + 4;
        this.cardsBottom = this.cardsTop + tallestCard;
        this.leftCardLeft = this.layoutLeft;
        this.rightCardLeft = this.layoutLeft + CARD_WIDTH + CARD_GUTTER;

        int leftInnerLeft = this.leftCardLeft + CARD_PAD;
        int rightInnerLeft = this.rightCardLeft + CARD_PAD;

        // Preview area is a fixed-size placeholder. Card sizes are the same regardless of
        // preview content, so buttons line up.
        this.previewTop = this.cardsTop + CARD_PAD + 10 + 4; // card pad + "CAMERA" header + gap
        int leftPickerY = this.previewTop + PREVIEW_HEIGHT + 8;
        this.cameraButtonY = leftPickerY + PICKER_HEIGHT + 6;

        // The monitor picker shares a row with the webcam picker, so the two columns stay aligned
        // and only the right column grows below it.
        int rightPickerY = leftPickerY;
        int rightDesktopAudioY = rightPickerY + PICKER_HEIGHT + 6;
        this.screenButtonY = rightDesktopAudioY + PICKER_HEIGHT + 6;

        // ==================== Build widgets ====================

        // Webcam picker (left column, above the camera button)
        int webcamCount = Math.max(1, DorlaLixMedia.getWebcamCount());
        // Clamps a stored index that may be past the end of a shorter device list, for example
        // index 3 with 2 webcams gives 1, so the initial value is always among the offered values.
        int initialWebcam = Math.min(DorlaLixMedia.getSelectedWebcamIndex(), webcamCount - 1);
        this.webcamButton = this.addRenderableWidget(CycleButton.<Integer>builder(
                        value -> Component.literal(DorlaLixMedia.getWebcamCount() == 0
                                ? "Webcam: None detected"
                                : DorlaLixMedia.getWebcamName(value)),
                        initialWebcam)
                .withValues(IntStream.range(0, webcamCount).boxed().toList())
                .displayOnlyValue()
                .create(leftInnerLeft, leftPickerY, INNER_WIDTH, PICKER_HEIGHT,
                        Component.translatable("dorlalix.menu.section.camera"),
                        (btn, value) -> DorlaLixMedia.selectWebcam(value)));

        this.cameraButton = this.addRenderableWidget(Button.builder(
                        getCameraButtonText(), btn -> toggleCamera())
                .bounds(leftInnerLeft, this.cameraButtonY, INNER_WIDTH, PRIMARY_HEIGHT)
                .build());

        // Monitor picker (right column, above desktop-audio toggle). Empty state
        // displays "Monitor: Primary".
        int screenCount = Math.max(1, DorlaLixMedia.getScreenCount());
        // Same clamp as the webcam picker, so a stored monitor index that is out of range starts
        // the cycle on the last listed monitor instead of a value outside the list.
        int initialScreen = Math.min(DorlaLixMedia.getSelectedScreenIndex(), screenCount - 1);
        this.monitorButton = this.addRenderableWidget(CycleButton.<Integer>builder(
                        idx -> Component.literal(DorlaLixMedia.getScreenCount() == 0
                                ? "Monitor: Primary"
                                : DorlaLixMedia.getScreenName(idx)),
                        initialScreen)
                .withValues(IntStream.range(0, screenCount).boxed().toList())
                .displayOnlyValue()
                .create(rightInnerLeft, rightPickerY, INNER_WIDTH, PICKER_HEIGHT,
                        Component.translatable("dorlalix.menu.section.screen"),
                        (btn, value) -> DorlaLixMedia.selectScreen(value)));

        // Desktop-audio toggle (right column, below monitor picker), seeded from the
        // persisted preference via DorlaLixMedia.isDesktopAudioEnabled().
        this.desktopAudioButton = this.addRenderableWidget(CycleButton.onOffBuilder(DorlaLixMedia.isDesktopAudioEnabled())
                .create(rightInnerLeft, rightDesktopAudioY, INNER_WIDTH, PICKER_HEIGHT,
                        Component.translatable("dorlalix.menu.desktop_audio.label"),
                        (btn, value) -> DorlaLixMedia.setDesktopAudioEnabled(value)));

        // Screen share button (right column, primary action)
        this.screenShareButton = this.addRenderableWidget(Button.builder(
                        getScreenShareButtonText(), btn -> toggleScreenShare())
                .bounds(rightInnerLeft, this.screenButtonY, INNER_WIDTH, PRIMARY_HEIGHT)
                .build());

        // Footer buttons. Share-to-Web is only added when the server allows web sharing;
        // its active state is updated via refreshShareWebButton().
        int footerY = this.cardsBottom + 6;
        // shareWebButton stays null when the server disallows web sharing; refreshShareWebButton
        // depends on that null check.
        if (shareWebVisible) {
            this.shareWebButton = this.addRenderableWidget(Button.builder(
                            getShareWebButtonText(), btn -> toggleShareWeb())
                    .bounds(this.layoutLeft, footerY, LAYOUT_WIDTH, FOOTER_BUTTON_HEIGHT)
                    .build());
            // Moves the How-it-works and Settings row below the Share-to-Web row.
            footerY += footerTopRowHeight;
        }

        this.addRenderableWidget(Button.builder(
                        Component.translatable("dorlalix.menu.footer.howitworks"),
                        btn -> this.minecraft.setScreen(new HowItWorksScreen(this, null)))
                .bounds(this.layoutLeft, footerY, CARD_WIDTH, FOOTER_BUTTON_HEIGHT)
                .build());
        this.addRenderableWidget(Button.builder(
                        Component.translatable("dorlalix.menu.settings"),
                        btn -> this.minecraft.setScreen(new SettingsScreen(this)))
                .bounds(this.rightCardLeft, footerY, CARD_WIDTH, FOOTER_BUTTON_HEIGHT)
                .build());

        // ==================== Gate widget state ====================

        // Features require initialized media, a RECEIVED handshake and a valid license.
        var handshakeState = DorlaLixClientState.getHandshakeState();
        boolean licensed = DorlaLixClientState.isLicenseValid();

        // Evaluated once per init. Any later change to the handshake, license or media state takes
        // effect only when the screen is rebuilt, for example on a resize or on returning from a
        // child screen.
        this.canUseFeatures = mediaReady
                && handshakeState == DorlaLixClientState.HandshakeState.RECEIVED
                && licensed;

        // Camera, Screen Share and desktop audio additionally need a capture source.
        boolean captureAvailable = CaptureFactory.isCaptureSupported();
        this.cameraButton.active = canUseFeatures && captureAvailable;
        this.screenShareButton.active = canUseFeatures && captureAvailable;
        this.desktopAudioButton.active = canUseFeatures && captureAvailable;
        // Monitor picker: active only with >1 display.
        this.monitorButton.active = canUseFeatures && captureAvailable
                && DorlaLixMedia.getScreenCount() > 1;
        // Webcam picker mirrors the monitor picker: active only with >1 webcam.
        this.webcamButton.active = canUseFeatures && captureAvailable
                && DorlaLixMedia.getWebcamCount() > 1;

        refreshShareWebButton();

        // Overlay reason (top-level gate).
        if (!mediaReady) {
            this.blockedOverlayText = Component.literal("Initializing DorlaLix...");
        } else {
            // The switch covers every handshake state. If a new state is added, this switch must
            // handle it or the code will not compile.
            this.blockedOverlayText = switch (handshakeState) {
                case NOT_SENT -> Component.translatable("dorlalix.status.not_connected");
                case PENDING -> Component.translatable("dorlalix.status.connecting");
                case TIMEOUT -> Component.translatable("dorlalix.status.timeout");
                // RECEIVED with a valid license and capture support leaves the text null, meaning
                // there is no overlay.
                case RECEIVED -> !licensed
                        ? Component.translatable("dorlalix.error.no_license")
                        : !captureAvailable
                                ? Component.translatable("dorlalix.error.platform_unsupported")
                                : null;
            };
        }

    }

    // ==================== Drawn-state render ====================

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Guards against drawing before init has computed the layout. It also covers the case
        // where init returned early to another screen: those fields then stay zero and nothing is
        // drawn.
        if (this.cardsBottom <= this.cardsTop) return;

        // The card heights come from the button positions rather than the grid height, so each
        // frame hugs its own contents. With the sizes above, the left card is 120 px and the right
        // card is 146 px.
        int leftCardHeight = (this.cameraButtonY + PRIMARY_HEIGHT + CARD_PAD) - this.cardsTop;
        int rightCardHeight = (this.screenButtonY + PRIMARY_HEIGHT + CARD_PAD) - this.cardsTop;
        drawCard(graphics, this.leftCardLeft, this.cardsTop, CARD_WIDTH, leftCardHeight);
        drawCard(graphics, this.rightCardLeft, this.cardsTop, CARD_WIDTH, rightCardHeight);

        // Preview placeholders, labelled with the selected device.
        int leftPreviewX = this.leftCardLeft + CARD_PAD;
        int rightPreviewX = this.rightCardLeft + CARD_PAD;
        drawPreviewPlaceholder(graphics, leftPreviewX, this.previewTop,
                webcamPlaceholderText());
        drawPreviewPlaceholder(graphics, rightPreviewX, this.previewTop,
                screenPlaceholderText());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Same guard as the background pass: there is no banner, header or overlay until the
        // layout exists.
        if (this.cardsBottom <= this.cardsTop) return;

        drawStatusBanner(graphics);
        drawCardHeaders(graphics);

        // The overlay appears only when a reason text was set. When features are usable and
        // capture is available the text is null, so nothing extra is drawn.
        if (this.blockedOverlayText != null) {
            drawBlockedOverlay(graphics);
        }
    }

    private void drawCard(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, CARD_FILL);
        // 1-px bevel for depth (top + left brighter, bottom + right darker)
        graphics.fill(x, y, x + w, y + 1, CARD_BEVEL_LIGHT);
        graphics.fill(x, y, x + 1, y + h, CARD_BEVEL_LIGHT);
        graphics.fill(x, y + h - 1, x + w, y + h, CARD_BEVEL_DARK);
        graphics.fill(x + w - 1, y, x + w, y + h, CARD_BEVEL_DARK);
    }

    private void drawPreviewPlaceholder(GuiGraphicsExtractor graphics, int x, int y, String label) {
        graphics.fill(x, y, x + INNER_WIDTH, y + PREVIEW_HEIGHT, PREVIEW_FILL);
        // thin dark border
        graphics.fill(x, y, x + INNER_WIDTH, y + 1, PREVIEW_BORDER);
        graphics.fill(x, y, x + 1, y + PREVIEW_HEIGHT, PREVIEW_BORDER);
        graphics.fill(x, y + PREVIEW_HEIGHT - 1, x + INNER_WIDTH, y + PREVIEW_HEIGHT, PREVIEW_BORDER);
        graphics.fill(x + INNER_WIDTH - 1, y, x + INNER_WIDTH, y + PREVIEW_HEIGHT, PREVIEW_BORDER);
        graphics.centeredText(this.font, Component.literal(truncateToWidth(label, INNER_WIDTH - 8)),
                x + INNER_WIDTH / 2, y + PREVIEW_HEIGHT / 2 - 4, PLACEHOLDER_COLOR);
    }

    private String truncateToWidth(String s, int maxWidth) {
        if (this.font.width(s) <= maxWidth) return s;
        String ell = "…";
        // Drops one character at a time until the text plus the ellipsis fits. If even the
        // ellipsis alone is too wide, the loop ends with an empty string and only "…" is returned.
        while (s.length() > 0 && this.font.width(s + ell) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + ell;
    }

    private void drawCardHeaders(GuiGraphicsExtractor graphics) {
        graphics.text(this.font, Component.translatable("dorlalix.menu.section.camera"),
                this.leftCardLeft + CARD_PAD, this.cardsTop + CARD_PAD, HEADER_COLOR, false);
        graphics.text(this.font, Component.translatable("dorlalix.menu.section.screen"),
                this.rightCardLeft + CARD_PAD, this.cardsTop + CARD_PAD, HEADER_COLOR, false);
    }

    private void drawStatusBanner(GuiGraphicsExtractor graphics) {
        Component banner;
        int color;
        if (!DorlaLixClientState.isStreaming()) {
            banner = Component.translatable("dorlalix.menu.status.idle");
            color = BANNER_IDLE_COLOR;
        } else if (DorlaLixClientState.isWebSharingActive()) {
            banner = Component.translatable("dorlalix.menu.status.live_with_web",
                    DorlaLixClientState.getViewerCount(),
                    DorlaLixClientState.getWebViewerCount());
            color = BANNER_LIVE_COLOR;
        } else {
            banner = Component.translatable("dorlalix.menu.status.live",
                    DorlaLixClientState.getViewerCount());
            color = BANNER_LIVE_COLOR;
        }
        // Drawn 12 px above the cards, inside the BANNER_HEIGHT band plus the 4 px gap that was
        // reserved above cardsTop.
        graphics.centeredText(this.font, banner, this.width / 2, this.cardsTop - 12, color);
    }

    private void drawBlockedOverlay(GuiGraphicsExtractor graphics) {
        // Cover only the card zone; banner + footer remain legible so the player can still
        // reach HowItWorks / Settings while the cause clears.
        graphics.fill(this.leftCardLeft, this.cardsTop,
                this.rightCardLeft + CARD_WIDTH, this.cardsBottom,
                OVERLAY_DIM);
        graphics.centeredText(this.font, this.blockedOverlayText,
                this.width / 2, (this.cardsTop + this.cardsBottom) / 2 - 4, OVERLAY_TEXT);
    }

    // ==================== Preview-placeholder labels ====================

    private String webcamPlaceholderText() {
        int count = DorlaLixMedia.getWebcamCount();
        if (count == 0) return "No webcam detected";
        // Assumes the selected index is valid for the current device list whenever the count is
        // non-zero.
        return DorlaLixMedia.getWebcamName(DorlaLixMedia.getSelectedWebcamIndex());
    }

    private String screenPlaceholderText() {
        int count = DorlaLixMedia.getScreenCount();
        if (count == 0) return "Primary monitor";
        return DorlaLixMedia.getScreenName(DorlaLixMedia.getSelectedScreenIndex());
    }

    // ==================== Button text + actions ====================

    private Component getCameraButtonText() {
        // Intermediate state while waiting for the server's token response.
        if (DorlaLixClientState.isPendingCameraStart()) {
            return Component.literal("Camera: requesting…");
        }
        return Component.translatable(DorlaLixClientState.isCameraOn()
                ? "dorlalix.menu.camera_off"
                : "dorlalix.menu.camera_on");
    }

    private Component getScreenShareButtonText() {
        // Same intermediate pattern as Start Camera. Distinct label so the player can tell which
        // request is in flight if both buttons are clicked close together.
        if (DorlaLixClientState.isPendingScreenStart()) {
            return Component.literal("Screen share: requesting…");
        }
        return Component.translatable(DorlaLixClientState.isScreenSharing()
                ? "dorlalix.menu.stop_sharing"
                : "dorlalix.menu.screen_share");
    }

    private void toggleCamera() {
        // The privacy explanation is shown only when starting a capture without prior
        // acknowledgement. Stopping always toggles directly.
        if (!DorlaLixClientState.isCameraOn() && !DorlaLixClientConfig.isPrivacyAcknowledged()) {
            // First start: show the privacy explanation, which continues with the toggle.
            this.minecraft.setScreen(new HowItWorksScreen(this, this::doToggleCamera));
        } else {
            doToggleCamera();
        }
    }

    private void doToggleCamera() {
        if (!DorlaLixClientState.isCameraOn()) {
            if (DorlaLixClientState.getLiveKitToken() == null) {
                // No token yet: mark the camera start as pending and request a token.
                // Keep any pending screen start, and only send the request when no token
                // request is already in flight.
                boolean alreadyRequested = DorlaLixClientState.isPendingCameraStart()
                        || DorlaLixClientState.isPendingScreenStart();
                DorlaLixClientState.setPendingCameraStart(true);
                // Only the first pending start sends the request, tagged with its kind.
                if (!alreadyRequested) {
                    Minecraft client = Minecraft.getInstance();
                    ClientPlayNetworking.send(new RequestTokenC2S(client.player.getUUID(), "camera"));
                }
                this.cameraButton.setMessage(getCameraButtonText());
                // Returns before changing the camera state or sending a StreamUpdate, because
                // nothing is published yet.
                return;
            }
            // Publish first, then set the flag and the track id, so that getActiveTrackTypes below
            // reflects the new track.
            DorlaLixMedia.publishCamera();
            DorlaLixClientState.setCameraOn(true);
            // Remember the published camera track id.
            DorlaLixClientState.setLocalCameraTrackId("camera-" + Minecraft.getInstance().player.getUUID());
        } else {
            DorlaLixMedia.unpublishCamera();
            DorlaLixClientState.setCameraOn(false);
            DorlaLixClientState.setLocalCameraTrackId(null);
        }
        // Sent after every real toggle so the server sees the current streaming flag and track
        // set.
        ClientPlayNetworking.send(new StreamUpdateC2S(
                DorlaLixClientState.isStreaming(),
                DorlaLixClientState.getActiveTrackTypes()));
        this.cameraButton.setMessage(getCameraButtonText());
        // Starting or stopping a track can change isStreaming, which controls whether Share-to-Web
        // is enabled.
        refreshShareWebButton();
    }

    private Component getShareWebButtonText() {
        return Component.literal("Share to web: " + (DorlaLixClientState.isWebSharingActive() ? "ON" : "OFF"));
    }

    /**
     * Recomputes the Share-to-Web button's enabled state and label from live state.
     * Enabled only while features are usable and a stream is live.
     */
    private void refreshShareWebButton() {
        if (this.shareWebButton == null) return;
        // Enabled only while a stream is live, since there is nothing to share otherwise.
        this.shareWebButton.active = this.canUseFeatures && DorlaLixClientState.isStreaming();
        this.shareWebButton.setMessage(getShareWebButtonText());
    }

    private void toggleShareWeb() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        if (!DorlaLixClientState.isWebSharingActive()) {
            // Enable: offer sharing for whatever is currently being captured; nothing live
            // means nothing to share.
            List<String> kinds = new ArrayList<>();
            if (DorlaLixClientState.isCameraOn()) kinds.add("WEBCAM");
            if (DorlaLixClientState.isScreenSharing()) kinds.add("SCREEN");
            // With no active camera or screen, nothing is sent and the state stays OFF.
            if (kinds.isEmpty()) return;
            ClientPlayNetworking.send(new RequestShareC2S(client.player.getUUID(),
                    client.player.getName().getString(), kinds));
            // Marked active right away, without waiting for the server's reply; the share code
            // arrives separately.
            DorlaLixClientState.setWebSharingActive(true);
        } else {
            // Disable: revoke the currently-shared code.
            String code = DorlaLixClientState.getActiveShareCode();
            // The code may still be null if the reply has not arrived yet. In that case no revoke
            // is sent, but the local share state is cleared anyway.
            if (code != null) {
                ClientPlayNetworking.send(new RevokeShareC2S(code));
            }
            DorlaLixClientState.clearActiveShare();
        }
        this.shareWebButton.setMessage(getShareWebButtonText());
    }

    private void toggleScreenShare() {
        // Same privacy gate as toggleCamera: only a first start goes through the explanation
        // screen, which then continues with the toggle.
        if (!DorlaLixClientState.isScreenSharing() && !DorlaLixClientConfig.isPrivacyAcknowledged()) {
            this.minecraft.setScreen(new HowItWorksScreen(this, this::doToggleScreenShare));
        } else {
            doToggleScreenShare();
        }
    }

    private void doToggleScreenShare() {
        if (!DorlaLixClientState.isScreenSharing()) {
            if (DorlaLixClientState.getLiveKitToken() == null) {
                // Mirror doToggleCamera's pending path: don't clobber a pending camera start
                // and don't send a second token request while one is in flight.
                boolean alreadyRequested = DorlaLixClientState.isPendingCameraStart()
                        || DorlaLixClientState.isPendingScreenStart();
                DorlaLixClientState.setPendingScreenStart(true);
                if (!alreadyRequested) {
                    Minecraft client = Minecraft.getInstance();
                    ClientPlayNetworking.send(new RequestTokenC2S(client.player.getUUID(), "screen"));
                }
                this.screenShareButton.setMessage(getScreenShareButtonText());
                return;
            }
            // Publish before setting the flag so the StreamUpdate includes the screen track.
            DorlaLixMedia.publishScreen();
            DorlaLixClientState.setScreenSharing(true);
            // Remember the published screen track id.
            DorlaLixClientState.setLocalScreenTrackId("screen-" + Minecraft.getInstance().player.getUUID());
        } else {
            DorlaLixMedia.unpublishScreen();
            DorlaLixClientState.setScreenSharing(false);
            DorlaLixClientState.setLocalScreenTrackId(null);
        }
        ClientPlayNetworking.send(new StreamUpdateC2S(
                DorlaLixClientState.isStreaming(),
                DorlaLixClientState.getActiveTrackTypes()));
        this.screenShareButton.setMessage(getScreenShareButtonText());
        refreshShareWebButton();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this menu instead of closing all screens.
        this.minecraft.setScreen(this.parent);
    }
}
