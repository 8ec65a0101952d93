package com.dorlalix.media;

import com.dorlalix.DorlaLix;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.client.screen.DeviceSelectionScreen;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.testutil.XRoot;

import org.junit.jupiter.api.*;
import standin.livekit.FfiBridge;
import standin.livekit.RemoteParticipant;
import standin.livekit.Sfu;

import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Going live from the menu (C3 screen/camera toggles, C6, C7, C9 "LIVE", C15, C16, C13) behind the
 * licence: the test answers the token request as the token API would have; the server stays unlicensed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GoLiveTest {
    static MediaGame game;
    static RemoteParticipant viewer;

    @BeforeAll
    static void start() throws Exception {
        game = new MediaGame("golive", true);
        // The real handshake was refused, so the flag is set by hand to let the menu go live.
        DorlaLixClientState.setLicenseValid(true); // as a licensed handshake leaves the client
    }

    @AfterAll
    static void stop() { game.close(); }

    static List<String> chat() { return game.mc().player.getReceivedMessages().stream().map(c -> c.getString()).toList(); }

    static boolean heard(String event) { return heardSince(0, event); }

    static boolean heardSince(int mark, String event) {
        List<String> events = viewer.events();
        // Only events from the mark on count, so those from earlier tests are skipped.
        return events.subList(mark, events.size()).stream().anyMatch(e -> e.startsWith(event));
    }

    static boolean published(String track) {
        var room = Sfu.room(MediaGame.LIVEKIT_URL, "golive");
        // The room is null until someone joins. Tracks are matched by the participant identity,
        // which is the player's UUID.
        return room != null && room.participants().stream().filter(p -> p.identity().equals(game.uuid()))
                .flatMap(p -> p.tracks().stream()).anyMatch(t -> t.name().equals(track));
    }

    @Test @Order(1)
    void goLiveSharesTheScreenWithDesktopAudioAndStopUnpublishesBoth() throws Exception {
        try (XRoot display = new XRoot(System.getenv("DISPLAY"))) {
            display.paint(0x2080e0); // what is drawn on the display is what the viewer must get
            goLive(0x2080e0);
        }
    }

    private void goLive(int drawn) throws Exception {
        viewer = Sfu.joinRemote(MediaGame.LIVEKIT_URL, "golive", "viewer-1", "Viewer");
        // Key 39 is the ' key, which opens the menu, as the activation message says.
        game.host.run("key 39");
        game.host.run("click Share Screen");
        // The privacy dialog appears because MediaGame writes privacyAcknowledged false.
        game.host.run("click Don't show");
        game.host.run("click I Understand"); // the privacy step continues with the toggle
        assertTrue(game.host.run("screen").contains("[Screen share: requesting…]"));
        game.grantToken("golive"); // what the token API would have answered; the stand-in's refusal comes later
        String uuid = game.uuid();
        // until returns what the ticks printed, which includes the server's rejection line.
        String out = game.until("screen and desktop audio published", () -> heard("published " + uuid + " screen_share")
                && heard("published " + uuid + " desktop_audio"));
        // StreamUpdateC2S(true, [screen]) reached the server, whose licence gate turns it away.
        assertTrue(out.contains("Rejected stream update from Player — license expired"), out);
        // This is an array so the lambda can store the frame.
        Sfu.VideoFrame[] frame = {null};
        // Each pass waits at most 20 ms for a frame.
        game.until("a screen frame at the viewer", () -> (frame[0] = last(uuid)) != null);
        assertEquals(List.of(1920, 1080), List.of(frame[0].width(), frame[0].height())); // the Xvfb screen
        Sfu.AudioFrame audio = viewer.awaitAudio(uuid, "desktop_audio", 5000);
        assertNotNull(audio, "desktop audio from the null device");
        assertEquals(List.of(48000, 2), List.of(audio.sampleRate(), audio.channels()));

        String preview = "screen-" + uuid;
        game.until("local preview", () -> StreamTextureManager.getTextureWidth(preview) == 1920);
        // The first pixel's R, G and B are packed as 0xRRGGBB to compare with the painted colour.
        int rgba = ((frame[0].rgba()[0] & 0xFF) << 16) | ((frame[0].rgba()[1] & 0xFF) << 8) | (frame[0].rgba()[2] & 0xFF);
        assertEquals(Integer.toHexString(drawn), Integer.toHexString(rgba), "the viewer gets what the display shows");
        // The preview pixel is ARGB with alpha 0xFF, over the same RGB.
        assertEquals(0xFF000000 | rgba, MediaGame.pixel(preview, 0, 0), "preview shows what the viewer got");
        assertEquals(List.of("screen"), DorlaLixClientState.getActiveTrackTypes());
        game.ticks(1);
        assertTrue(game.mc().getLastFrame().texts().contains("LIVE"), "stream indicator in the HUD");

        var registry = DorlaLix.getInstance().getStreamerRegistry();
        // The server rejected the update, so the registry is set by hand to make the later
        // update(false) observable.
        registry.update(game.serverPlayer(), true, List.of("screen")); // as a licensed server would have recorded it
        game.host.run("esc");
        game.host.run("key 39");
        game.host.run("click Stop Sharing");
        game.until("both tracks unpublished", () -> heard("unpublished " + uuid + " screen_share")
                && heard("unpublished " + uuid + " desktop_audio"));
        game.ticks(1);
        assertFalse(registry.isStreaming(game.serverPlayer().getUUID()), "StreamUpdateC2S(false) reached the server");
        assertFalse(DorlaLixClientState.isStreaming());
        var kinds = FfiBridge.liveHandleKinds();
        // After stopping, no native source or track handle may remain.
        for (String k : List.of("VideoSource", "AudioSource", "LocalTrack")) assertFalse(kinds.containsKey(k), kinds.toString());
        game.host.run("esc");
    }

    static Sfu.VideoFrame last(String uuid) {
        try {
            return viewer.awaitVideo(uuid, "screen_share", 20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test @Order(2)
    void cameraWithoutAWebcamPublishesNothing() {
        game.host.run("key 39");
        game.host.run("click Turn Camera On"); // a token is held now: straight to publishing
        game.ticks(5);
        game.host.run("esc");
        assertFalse(published("camera"), "no webcam here: no camera track");
        assertFalse(FfiBridge.liveHandleKinds().containsKey("VideoSource"));
    }

    @Test @Order(3)
    void sessionStatsAreLoggedEvery600TicksWithTheActiveIcePair() throws Exception {
        DorlaLixClientState.setCameraOn(false);
        assertTrue(DorlaLixMedia.isConnected());
        // The first call finds any [ICE] line. The second measures the gap to the next, which must
        // be 600 ticks give or take 50.
        int first = ticksUntilIce(1300), second = ticksUntilIce(1300);
        assertTrue(first >= 0 && second >= 0, "no [ICE] line");
        // The line must show at least one packet sent and none received.
        assertTrue(iceLine.matches("(?s).*publisher active: HOST→HOST udp rtt=0ms sent=[1-9][0-9]* recv=0.*"), iceLine);
        assertTrue(Math.abs(second - 600) <= 50, "stats came " + second + " ticks apart");
    }

    static String iceLine;

    /** Ticks one at a time until an "[ICE]" line is logged; the number of ticks, or -1. */
    static int ticksUntilIce(int max) throws InterruptedException {
        for (int i = 1; i <= max; i++) {
            String out = game.ticks(1);
            if (out.contains("[ICE] publisher active: HOST→HOST udp")) {
                iceLine = out;
                return i;
            }
            Thread.sleep(1);
        }
        return -1;
    }

    @Test @Order(4)
    void deviceSelectionSharesTheEntireScreen() {
        game.mc().setScreen(new DeviceSelectionScreen(null, "screen"));
        assertTrue(game.host.run("click Share Entire Screen").contains("Screen: none"));
        game.until("screen published", () -> published("screen_share"));
        // The click does not set this flag. It is set so the licence-loss test finds a screen
        // share to stop.
        DorlaLixClientState.setScreenSharing(true); // what the menu's toggle would have recorded
    }

    @Test @Order(5)
    void licenceLostStopsTheStreamAndRevokesTheState() {
        String uuid = game.uuid();
        var registry = DorlaLix.getInstance().getStreamerRegistry();
        // Marked as streaming so that StreamUpdateC2S(false) clearing it can be seen.
        registry.update(game.serverPlayer(), true, List.of("screen"));
        // Only viewer events after the licence loss count.
        int mark = viewer.events().size();
        game.toClient(new LicenseStatusS2C(false, "DorlaLix license has expired on this server."));
        game.until("the viewer hears the streamer leave", () -> heardSince(mark, "left " + uuid));
        assertTrue(heardSince(mark, "unpublished " + uuid + " screen_share"));
        game.ticks(1);
        assertFalse(registry.isStreaming(game.serverPlayer().getUUID()), "StreamUpdateC2S(false) reached the server");
        assertFalse(DorlaLixMedia.isConnected());
        assertFalse(DorlaLixClientState.isLicenseValid() || DorlaLixClientState.isStreaming());
        assertNull(DorlaLixClientState.getLiveKitToken());
        assertTrue(chat().contains("DorlaLix: the server's license has expired. Streaming has stopped."), chat().toString());

        // A granted status makes the licence valid again and posts the activation message.
        game.toClient(new LicenseStatusS2C(true, null));
        assertTrue(DorlaLixClientState.isLicenseValid());
        assertTrue(chat().contains("§aDorlaLix license activated! Press ' to open the menu."));
    }

    @Test @Order(6)
    void aBadTokenFailsTheConnectAndPublishingWithoutARoomIsRefused() {
        // A malformed token must fail the connect.
        game.toClient(new TokenResponseS2C("not-a-token", MediaGame.LIVEKIT_URL, "golive", 3600, null));
        assertTrue(game.host.tickUntil("LiveKit connection failed: invalid token", Duration.ofSeconds(10))
                .contains("LiveKit connection failed: invalid token"));
        assertFalse(DorlaLixMedia.isConnected());
        game.host.run("key 39");
        // Without a connection, publishing is refused at once.
        assertTrue(game.host.run("click Share Screen").contains("Cannot publish track — not connected"));
        game.host.run("esc");
        assertFalse(published("screen_share"));
    }
}
