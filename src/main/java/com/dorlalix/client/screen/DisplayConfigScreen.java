/*
 * Lets a player edit one display block entity from a client screen. Each click or scroll writes
 * the new value straight into the local block entity, then rebuilds that button's label by reading
 * the value back. Source and appearance choices go to the server as soon as they change. The size,
 * light, facing, tilt and placement settings travel together in one packet when the screen closes,
 * and closing also stores them as client-side defaults. init builds the widgets and keeps
 * references to the seven numeric buttons, so mouseScrolled can hit-test them and refresh their
 * labels.
 */
package com.dorlalix.client.screen;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.client.DisplayBlockStreamingSync;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.network.payloads.DisplayStreamingC2S;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * GUI screen for configuring a {@link com.dorlalix.block.DisplayBlockEntity}.
 * <p>
 * <b>Config changes are applied live</b> — the block entity mutates instantly
 * on each button click. When the screen is closed ("Done"), a single
 * {@link DisplaySettingsC2S} packet sends everything to the server.
 * <p>
 * <b>Mouse-scroll</b> adjusts the numeric value directly under the cursor
 * (width, height, brightness, opacity, tilt, distance, offset) without
 * disturbing the rest of the layout.
 */
public class DisplayConfigScreen extends Screen {

    /**
     * Edited in place on the client. Each label helper reads its value back from here, so a label
     * shows what the entity held when the label was built.
     */
    private final DisplayBlockEntity blockEntity;

    // Widget references for scroll-hover hit testing & live label updates
    private Button widthButton;
    private Button heightButton;
    private Button brightnessButton;
    private Button opacityButton;
    private Button tiltButton;
    private Button distanceButton;
    private Button offsetButton;

    /**
     * The screen title reuses the source translation key.
     */
    public DisplayConfigScreen(DisplayBlockEntity blockEntity) {
        super(Component.translatable("dorlalix.display.source"));
        this.blockEntity = blockEntity;
    }

    @Override
    protected void init() {
        int bw = 250;             // button width
        // Centres the 250-pixel column horizontally.
        int cx = width / 2 - bw / 2;
        // Rows are 24 pixels apart and eight of them end at y + 188, so starting 94 above the
        // middle centres the whole block of widgets vertically.
        int y  = height / 2 - 94;

        // ── 1. Source dropdown ──
        List<DorlaLixClientState.StreamEntry> streams =
                DorlaLixClientState.getNearbyScreenShares();
        // With no nearby shares, a placeholder fills the first row so every row below keeps the
        // same position.
        if (!streams.isEmpty()) {
            addRenderableWidget(
                    CycleButton.builder(
                            (DorlaLixClientState.StreamEntry e) ->
                                    Component.literal(e.playerName() + " — " + e.trackType()),
                            streams.getFirst())
                    .withValues(streams)
                    .create(cx, y, bw, 20,
                            Component.translatable("dorlalix.display.source"),
                            (btn, entry) -> {
                                // Runs only when the player cycles to an entry, so the first entry
                                // shown on opening is not bound until it is chosen. The track id
                                // is built from the streamer's UUID. The entity is bound locally
                                // first, then the server is told, then this position is marked as
                                // streaming.
                                String trackId = "screen-" + entry.streamerUuid();
                                blockEntity.bindStream(trackId);
                                ClientPlayNetworking.send(
                                        new DisplayStreamingC2S(
                                                blockEntity.getBlockPos(), true, trackId));
                                DisplayBlockStreamingSync.markStreaming(
                                        blockEntity.getBlockPos());
                            }));
        } else {
            Button noStreams = addRenderableWidget(
                    Button.builder(Component.literal("No streams nearby"), btn -> {})
                            .bounds(cx, y, bw, 20).build());
            // Inactive, so the placeholder cannot be clicked and renders greyed out.
            noStreams.active = false;
        }

        // ── 2. Appearance ──
        DisplayAppearance currentAppearance = blockEntity.getBlockState().getValue(
                DisplayBlock.APPEARANCE);
        // Starts from the appearance stored in the block state. Each change is sent to the server
        // at once by ordinal and is not part of the closing settings packet.
        addRenderableWidget(
                CycleButton.builder(
                        (DisplayAppearance a) -> Component.literal(a.getDisplayName()),
                        currentAppearance)
                .withValues(DisplayAppearance.values())
                .create(cx, y + 24, bw, 20,
                        Component.translatable("dorlalix.display.appearance"),
                        (btn, a) -> {
                            // Send appearance change to server
                            ClientPlayNetworking.send(
                                    new DisplayAppearanceC2S(
                                            blockEntity.getBlockPos(), a.ordinal()));
                        }));

        // ── 3. Width | Height (half-width buttons, scroll to adjust) ──
        int halfW = (bw - 6) / 2;
        // The two half-width buttons are 122 pixels wide with a 6-pixel gap: (250 - 6) / 2 = 122,
        // and the right one starts at cx + 128.
        widthButton = addRenderableWidget(
                Button.builder(widthLabel(), btn -> {
                    int w = blockEntity.getDisplayWidth();
                    // Clicking cycles through 1 to 50 and wraps, so 49 becomes 50 and 50 becomes
                    // 1.
                    w = (w % 50) + 1;
                    blockEntity.setDisplaySize(w, blockEntity.getDisplayHeight());
                    btn.setMessage(widthLabel());
                }).bounds(cx, y + 48, halfW, 20).build());
        heightButton = addRenderableWidget(
                Button.builder(heightLabel(), btn -> {
                    int h = blockEntity.getDisplayHeight();
                    // Same 1 to 50 wrap as width.
                    h = (h % 50) + 1;
                    blockEntity.setDisplaySize(blockEntity.getDisplayWidth(), h);
                    btn.setMessage(heightLabel());
                }).bounds(cx + halfW + 6, y + 48, halfW, 20).build());

        // ── 4. Facing direction ──
        int curRot = blockEntity.getRotation();
        // Rotation is only stored locally here and reaches the server in the closing packet. The
        // default label case still names a stored rotation outside the four cardinal values.
        addRenderableWidget(
                CycleButton.builder(
                        (Integer deg) -> {
                            String s = switch (deg) {
                                case 0   -> "North (0°)";
                                case 90  -> "East (90°)";
                                case 180 -> "South (180°)";
                                case 270 -> "West (270°)";
                                default  -> deg + "°";
                            };
                            return Component.literal(s);
                        },
                        curRot)
                .withValues(0, 90, 180, 270)
                .create(cx, y + 72, bw, 20,
                        Component.literal("Facing"),
                        (btn, deg) -> blockEntity.setRotation(deg)));

        // ── 5. Brightness | Opacity (half-width, scroll to adjust) ──
        brightnessButton = addRenderableWidget(
                Button.builder(brightnessLabel(), btn -> {
                    float b = blockEntity.getBrightness() + 0.1f;
                    // Clicking steps by 0.1 and wraps to 0.5 past full. The 1.05 threshold lets a
                    // sum slightly off 1.0 from float rounding still count as 1.0, so 0.9 + 0.1
                    // stays while 1.0 + 0.1 wraps.
                    if (b > 1.05f) b = 0.5f;
                    blockEntity.setBrightness(b);
                    btn.setMessage(brightnessLabel());
                }).bounds(cx, y + 96, halfW, 20).build());
        opacityButton = addRenderableWidget(
                Button.builder(opacityLabel(), btn -> {
                    float o = blockEntity.getOpacity() + 0.1f;
                    // Same stepping as brightness, but the wrap lands on 0.1.
                    if (o > 1.05f) o = 0.1f;
                    blockEntity.setOpacity(o);
                    btn.setMessage(opacityLabel());
                }).bounds(cx + halfW + 6, y + 96, halfW, 20).build());

        // ── 6. Tilt (full width, scroll to adjust) ──
        tiltButton = addRenderableWidget(
                Button.builder(tiltLabel(), btn -> {
                    int p = blockEntity.getPitch() + 15;
                    // Steps 15 degrees from -90 to 90, so 90 + 15 = 105 wraps to -90.
                    if (p > 90) p = -90;
                    blockEntity.setPitch(p);
                    btn.setMessage(tiltLabel());
                }).bounds(cx, y + 120, bw, 20).build());

        // ── 7. Distance | Offset (half-width, scroll to adjust) ──
        distanceButton = addRenderableWidget(
                Button.builder(distanceLabel(), btn -> {
                    int d = blockEntity.getProjectionDistance();
                    // Cycles -16 to 16 and skips zero: 16 wraps to -16, and -1 steps to 0 and then
                    // straight on to 1.
                    if (d >= 16) {
                        d = -16;
                    } else {
                        d++;
                        if (d == 0) d = 1;
                    }
                    blockEntity.setProjectionDistance(d);
                    btn.setMessage(distanceLabel());
                }).bounds(cx, y + 144, halfW, 20).build());
        offsetButton = addRenderableWidget(
                Button.builder(offsetLabel(), btn -> {
                    int o = blockEntity.getHorizontalOffset();
                    // Unlike distance, offset may be zero, so -1 steps to 0.
                    if (o >= 16) {
                        o = -16;
                    } else {
                        o = o + 1;
                    }
                    blockEntity.setHorizontalOffset(o);
                    btn.setMessage(offsetLabel());
                }).bounds(cx + halfW + 6, y + 144, halfW, 20).build());

        // ── 8. Done ──
        addRenderableWidget(
                Button.builder(Component.literal("Done"), btn -> onClose())
                .bounds(cx, y + 168, bw, 20).build());
    }

    // ── Mouse-scroll adjustment ────────────────────────────────────

    /**
     * When the user scrolls over a slider-style button, adjust its
     * underlying value and update the label immediately.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Any vertical delta that is not positive counts as one step down. Each event moves
        // exactly one step whatever the size of the delta.
        int dir = (sy > 0) ? 1 : -1; // 1 = up, -1 = down

        // Width
        if (isHovering(widthButton, mx, my)) {
            // Buttons are tested in order and the first one under the cursor consumes the event.
            // Scrolling clamps at the ends instead of wrapping as a click does.
            int w = Mth.clamp(blockEntity.getDisplayWidth() + dir, 1, 50);
            blockEntity.setDisplaySize(w, blockEntity.getDisplayHeight());
            widthButton.setMessage(widthLabel());
            return true;
        }
        // Height
        if (isHovering(heightButton, mx, my)) {
            int h = Mth.clamp(blockEntity.getDisplayHeight() + dir, 1, 50);
            blockEntity.setDisplaySize(blockEntity.getDisplayWidth(), h);
            heightButton.setMessage(heightLabel());
            return true;
        }
        // Brightness
        if (isHovering(brightnessButton, mx, my)) {
            // Moves 0.1 per scroll event in the scroll direction.
            float b = blockEntity.getBrightness() + dir * 0.1f;
            blockEntity.setBrightness(b);
            brightnessButton.setMessage(brightnessLabel());
            return true;
        }
        // Opacity
        if (isHovering(opacityButton, mx, my)) {
            float o = blockEntity.getOpacity() + dir * 0.1f;
            // Held between 0.1 and 1.0, the same range the click cycle uses.
            o = Mth.clamp(o, 0.1f, 1.0f);
            blockEntity.setOpacity(o);
            opacityButton.setMessage(opacityLabel());
            return true;
        }
        // Tilt (step by 15°)
        if (isHovering(tiltButton, mx, my)) {
            // Moves 15 degrees per event, held within -90 to 90.
            int p = Mth.clamp(blockEntity.getPitch() + dir * 15, -90, 90);
            blockEntity.setPitch(p);
            tiltButton.setMessage(tiltLabel());
            return true;
        }
        // Distance
        if (isHovering(distanceButton, mx, my)) {
            int d = blockEntity.getProjectionDistance() + dir;
            // Zero is skipped in the direction of travel: 1 scrolled down gives 0 and becomes -1,
            // and -1 scrolled up becomes 1.
            if (d == 0) d = dir > 0 ? 1 : -1;
            d = Mth.clamp(d, -16, 16);
            blockEntity.setProjectionDistance(d);
            distanceButton.setMessage(distanceLabel());
            return true;
        }
        // Offset
        if (isHovering(offsetButton, mx, my)) {
            int o = Mth.clamp(blockEntity.getHorizontalOffset() + dir, -16, 16);
            blockEntity.setHorizontalOffset(o);
            offsetButton.setMessage(offsetLabel());
            return true;
        }

        // Scrolling over anything else falls through to the default screen handling.
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private static boolean isHovering(Button btn, double mx, double my) {
        // Half-open box test: left and top edges count as inside, right and bottom edges do not,
        // so a point on a shared edge never matches two boxes.
        return mx >= btn.getX() && mx < btn.getX() + btn.getWidth()
                && my >= btn.getY() && my < btn.getY() + btn.getHeight();
    }

    // ── Label helpers ───────────────────────────────────────────────

    private Component widthLabel() {
        return Component.literal("Width: " + blockEntity.getDisplayWidth());
    }

    private Component heightLabel() {
        return Component.literal("Height: " + blockEntity.getDisplayHeight());
    }

    private Component brightnessLabel() {
        // Shown as a rounded percentage, so 0.7 reads 70%.
        return Component.literal("Brightness: "
                + Math.round(blockEntity.getBrightness() * 100) + "%");
    }

    private Component opacityLabel() {
        return Component.literal("Opacity: "
                + Math.round(blockEntity.getOpacity() * 100) + "%");
    }

    private Component tiltLabel() {
        int p = blockEntity.getPitch();
        // Only the two extremes are named: -90 reads Floor and 90 reads Ceiling.
        String suffix = (p == -90) ? " (Floor)" : (p == 90) ? " (Ceiling)" : "";
        return Component.literal("Tilt: " + p + "°" + suffix);
    }

    private Component distanceLabel() {
        int d = blockEntity.getProjectionDistance();
        int abs = Math.abs(d);
        // Singular only for a distance of exactly one either way: 1 and -1 give Block, while 0 and
        // 2 give Blocks.
        return Component.literal("Distance: " + d + " Block" + (abs == 1 ? "" : "s"));
    }

    private Component offsetLabel() {
        int o = blockEntity.getHorizontalOffset();
        // Negative offsets read Left and positive ones read Right. Zero has no suffix.
        String dir = o < 0 ? " (Left)" : o > 0 ? " (Right)" : "";
        return Component.literal("Offset: " + o + dir);
    }

    @Override
    public void onClose() {
        // Reached from the Done button and from the screen's own close handling such as Escape, so
        // both paths send the settings. The packet carries the audio mode by enum name. The saved
        // defaults add the appearance, read as an ordinal from the current block state.
        ClientPlayNetworking.send(new DisplaySettingsC2S(
                blockEntity.getBlockPos(),
                blockEntity.getDisplayWidth(),
                blockEntity.getDisplayHeight(),
                blockEntity.getBrightness(),
                blockEntity.getOpacity(),
                blockEntity.getRotation(),
                blockEntity.getPitch(),
                blockEntity.getProjectionDistance(),
                blockEntity.getHorizontalOffset(),
                blockEntity.getAudioMode().name(),
                blockEntity.isAutoConnect()));

        // Persist as client-side display defaults
        DorlaLixClientConfig.saveDisplayDefaults(
                blockEntity.getDisplayWidth(),
                blockEntity.getDisplayHeight(),
                blockEntity.getBrightness(),
                blockEntity.getOpacity(),
                blockEntity.getRotation(),
                blockEntity.getPitch(),
                blockEntity.getProjectionDistance(),
                blockEntity.getHorizontalOffset(),
                blockEntity.getAudioMode().name(),
                blockEntity.getBlockState().getValue(
                        DisplayBlock.APPEARANCE).ordinal(),
                blockEntity.isAutoConnect());

        // The screen is cleared only after the packet is sent and the defaults are saved.
        minecraft.setScreen(null);
    }
}
