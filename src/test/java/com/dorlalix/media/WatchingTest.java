package com.dorlalix.media;

import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.render.StreamGlTexture;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.network.payloads.VisibilityS2C;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.sun.jna.Pointer;
import livekit.proto.AudioFrameProto;
import livekit.proto.FfiProto;
import livekit.proto.HandleProto;
import livekit.proto.VideoFrameProto;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.*;
import standin.livekit.FfiBridge;
import standin.livekit.RemoteParticipant;
import standin.livekit.Sfu;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Watching another player (C8), drawing it (C9) and the display streaming sync (C11), behind the licence. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WatchingTest {
    /**
     * The buffers are RGBA at four bytes per pixel: SCREEN is 4x2 (32 bytes) and CAMERA is 2x2 (16
     * bytes). PCM is 480 samples per channel, two channels at two bytes each, which is 10 ms at
     * 48000 Hz.
     */
    static final byte[] SCREEN = new byte[4 * 2 * 4], CAMERA = new byte[2 * 2 * 4], PCM = new byte[480 * 2 * 2];
    static MediaGame game;
    static RemoteParticipant alice;
    static String aliceId, screen, camera;
    static Player aliceEntity;
    static long cameraStream;

    @BeforeAll
    static void start() throws Exception {
        // Every byte differs, so a swapped channel or a misplaced pixel fails the pixel checks;
        // the byte cast wraps values above 255.
        for (int i = 0; i < SCREEN.length; i++) SCREEN[i] = (byte) (i * 9 + 1);
        // Ranges from 200 down to 125, so every camera byte is distinct and none wraps.
        for (int i = 0; i < CAMERA.length; i++) CAMERA[i] = (byte) (200 - i * 5);
        game = new MediaGame("watch", false);
        game.host.run("join Alice 3 64 3");
        var serverAlice = game.host.server().getPlayerList().getPlayerByName("Alice");
        aliceId = serverAlice.getUUID().toString();
        // Track ids take the form "<kind>-<uuid>" and are the keys StreamTextureManager is queried
        // by below.
        screen = "screen-" + aliceId;
        camera = "camera-" + aliceId;
        // Alice as the client level knows her from the server's add-entity packet.
        aliceEntity = new Player(game.mc().level, serverAlice.getGameProfile()) {};
        // This must be the server's entity id, so anything that resolves her by id finds this
        // client entity.
        aliceEntity.setId(serverAlice.getId());
        aliceEntity.setPos(3, 64, 3);
        game.mc().level.addFreshEntity(aliceEntity);
    }

    @AfterAll
    static void stop() { game.close(); }

    /**
     * Publishes one frame per named track: width 4 for "screen", otherwise 2, and height 2. It
     * returns true so it can be chained with && inside polls and republished on every poll.
     */
    static boolean frames(RemoteParticipant who, String... tracks) {
        for (String t : tracks) who.publishVideo(t, t.equals("screen") ? 4 : 2, 2, t.equals("screen") ? SCREEN : CAMERA);
        return true;
    }

    /**
     * Packs RGBA pixel i into ARGB with alpha on top. SCREEN pixel 0 is R=1, G=10, B=19, A=28,
     * which gives 0x1C010A13.
     */
    static int argb(byte[] rgba, int i) {
        return (rgba[i * 4 + 3] & 0xFF) << 24 | (rgba[i * 4] & 0xFF) << 16 | (rgba[i * 4 + 1] & 0xFF) << 8 | rgba[i * 4 + 2] & 0xFF;
    }

    /**
     * Number of live native handles of that kind; a kind with no live handles counts as 0.
     */
    static int kind(String kind) { return FfiBridge.liveHandleKinds().getOrDefault(kind, 0); }

    @Test @Order(1)
    void visibleStreamerIsWatchedWithItsVideoAndAudio() {
        // Her identity is her server UUID, so her tracks map to the screen and camera ids above.
        alice = Sfu.joinRemote(MediaGame.LIVEKIT_URL, "watch", aliceId, "Alice");
        frames(alice, "screen", "camera");
        game.toClient(new VisibilityS2C(UUID.fromString(aliceId), "Alice", true, List.of("camera", "screen")));
        // The client asked the server for a "view" token; the licence stand-in refused it.
        assertTrue(game.host.tickUntil("Token request failed", Duration.ofSeconds(10))
                .contains("Token request failed: DorlaLix is not licensed on this server."));
        game.grantToken("watch"); // what the token API would have answered
        // Frames are republished on each poll, so one arrives whichever poll the subscription
        // completes on.
        game.until("both textures", () -> frames(alice, "screen", "camera")
                && StreamTextureManager.getTexture(screen) == 1 && StreamTextureManager.getTexture(camera) == 1);
        // The screen texture takes the frame's 4x2 size.
        assertEquals(List.of(4, 2), List.of(StreamTextureManager.getTextureWidth(screen), StreamTextureManager.getTextureHeight(screen)));
        // Row-major: pixel i sits at (i % 4, i / 4).
        for (int i = 0; i < 8; i++) assertEquals(argb(SCREEN, i), MediaGame.pixel(screen, i % 4, i / 4), "screen pixel " + i);
        for (int i = 0; i < 4; i++) assertEquals(argb(CAMERA, i), MediaGame.pixel(camera, i % 2, i / 2), "camera pixel " + i);
        // Exactly one playback line, for her audio.
        game.until("a playback line for her audio", () -> alice.publishAudio(48000, 2, PCM) != null
                && DorlaLixMedia.getAudioStreamManager().getActiveLineCount() == 1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<SubmitNodeCollector.Submission> drawBlock(BlockPos pos) {
        // Raw types, because the renderer map's value type does not fit the generic calls below.
        BlockEntityRenderer renderer = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context())
                .get(DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY);
        var state = renderer.createRenderState();
        // Partial tick 0 and camera at the origin; the state is read from the client level's block
        // entity.
        renderer.extractRenderState(game.mc().level.getBlockEntity(pos), state, 0f, Vec3.ZERO, null);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
        return collector.getSubmissions();
    }

    static void bindToAlicesScreen(String xyz) {
        // The config screen opens on use, and Source then offers only her screen track.
        game.host.run("place " + xyz);
        assertTrue(game.host.run("use " + xyz).contains("DisplayConfigScreen"));
        game.host.run("click Source"); // the only entry: Alice — screen
    }

    @Test @Order(2)
    void displayBlockDrawsItsBoundTrackWithItsSettings() {
        bindToAlicesScreen("2 64 2");
        game.host.run("click Width"); // 5 -> 6
        game.host.run("click Brightness"); // 100% -> 50%
        game.host.run("click Done");
        // One tick lets the C2S payloads reach the server, which is read below.
        game.ticks(1);
        BlockPos pos = new BlockPos(2, 64, 2);
        var server = (DisplayBlockEntity) game.host.server().overworld().getBlockEntity(pos);
        assertEquals(screen, server.getBoundTrackId(), "DisplayStreamingC2S reached the server");
        assertEquals(6, server.getDisplayWidth(), "DisplaySettingsC2S reached the server");
        var quads = drawBlock(pos);
        assertEquals(1, quads.size());
        assertEquals(StreamGlTexture.locationFor(screen), quads.getFirst().renderType().texture());
        var v = quads.getFirst().vertices();
        assertEquals(4, v.size());
        // Width 6 spans x from 0 to 6.
        assertEquals(6f, (float) v.stream().mapToDouble(SubmitNodeCollector.Vertex::x).max().orElse(0));
        // Height follows the 4x2 source aspect: 6 * 2 / 4 = 3.
        assertEquals(3f, (float) v.stream().mapToDouble(SubmitNodeCollector.Vertex::y).max().orElse(0));
        // At 50% brightness each colour channel becomes 0x7F while alpha stays 0xFF. 0xF000F0 is
        // full block and sky light.
        assertTrue(v.stream().allMatch(x -> x.color() == 0xFF7F7F7F && x.z() == -1f && x.light() == 0xF000F0), v.toString());
    }

    @Test @Order(3)
    void webcamBillboardShowsTheRemoteCameraOnHerPlayer() {
        var renderer = new AvatarRenderer(new EntityRendererProvider.Context());
        Function<Player, List<SubmitNodeCollector.Submission>> draw = player -> {
            var state = renderer.createRenderState();
            renderer.extractRenderState(player, state, 0f);
            SubmitNodeCollector collector = new SubmitNodeCollector();
            renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
            return collector.getSubmissions();
        };
        // Alice is drawn as a single quad textured with her camera.
        var quads = draw.apply(aliceEntity);
        assertEquals(1, quads.size());
        assertEquals(StreamGlTexture.locationFor(camera), quads.getFirst().renderType().texture());
        var v = quads.getFirst().vertices();
        // Extent is max minus min, so the result does not depend on where the billboard is placed.
        double w = v.stream().mapToDouble(SubmitNodeCollector.Vertex::x).max().orElse(0) - v.stream().mapToDouble(SubmitNodeCollector.Vertex::x).min().orElse(0);
        double h = v.stream().mapToDouble(SubmitNodeCollector.Vertex::y).max().orElse(0) - v.stream().mapToDouble(SubmitNodeCollector.Vertex::y).min().orElse(0);
        assertEquals(0.8, w, 1e-4); // 2x2 camera: square billboard
        assertEquals(0.8, h, 1e-4);
        assertTrue(draw.apply(game.mc().player).isEmpty(), "no own billboard in first person without a camera");
    }

    @Test @Order(4)
    void hudShowsNearbyStreamersAndTheSelfView() {
        game.ticks(1);
        // Only Alice is streaming near the local player.
        assertTrue(game.mc().getLastFrame().texts().contains("1 streaming nearby"), game.mc().getLastFrame().texts().toString());
        // The local camera as going live leaves it: its loopback frame in "camera-<uuid>".
        String own = "camera-" + game.uuid();
        // An 8x6 RGBA frame takes 8 * 6 * 4 = 192 bytes.
        ByteBuffer frame = ByteBuffer.allocateDirect(8 * 6 * 4);
        StreamTextureManager.uploadFrame(own, frame, 8, 6);
        DorlaLixClientState.setCameraOn(true);
        DorlaLixClientState.setLocalCameraTrackId(own);
        try {
            game.ticks(1);
            var hud = game.mc().getLastFrame();
            assertTrue(hud.texts().contains("LIVE"));
            var blit = hud.blits().stream().filter(b -> b.texture().equals(StreamGlTexture.locationFor(own))).findFirst().orElseThrow();
            assertEquals(DorlaLixClientConfig.getSelfViewWidth(), blit.width());
            // The self-view height is derived from the 8x6 frame's aspect.
            assertEquals(DorlaLixClientConfig.getSelfViewHeight(8, 6), blit.height());
        } finally {
            DorlaLixClientState.setCameraOn(false);
            DorlaLixClientState.setLocalCameraTrackId(null);
            StreamTextureManager.removeTrack(own);
        }
    }

    @Test @Order(5)
    void displaySyncWaitsSixtySecondsForAnAutoConnectBlockAndReleasesOthersAtTheNextCheck() {
        // auto is the block bound in test 2; manual is bound here.
        BlockPos auto = new BlockPos(2, 64, 2), manual = new BlockPos(2, 64, 6);
        bindToAlicesScreen("2 64 6");
        game.host.run("click Done");
        game.ticks(1);
        var level = game.host.server().overworld();
        var manualBe = (DisplayBlockEntity) level.getBlockEntity(manual);
        manualBe.setAutoConnect(false); // its saved settings, synced to the client
        // Flag 2 sends the update to clients, so the client's copy matches the saved settings.
        level.sendBlockUpdated(manual, level.getBlockState(manual), level.getBlockState(manual), 2);
        game.ticks(1);
        assertEquals(screen, manualBe.getBoundTrackId());

        assertTrue(alice.unpublish("screen"));
        // The screen track is gone client-side before counting the server's release.
        game.until("the texture removed on unsubscribe", () -> StreamTextureManager.getTexture(screen) == -1);
        int manualOff = -1, autoOff = -1;
        // 1400 ticks covers the expected 1240 plus the manual delay; the loop stops once auto is
        // released.
        for (int t = 1; t <= 1400 && autoOff < 0; t++) {
            game.host.tick();
            if (manualOff < 0 && ((DisplayBlockEntity) level.getBlockEntity(manual)).getBoundTrackId() == null) manualOff = t;
            if (((DisplayBlockEntity) level.getBlockEntity(auto)).getBoundTrackId() == null) autoOff = t;
        }
        // The manual block is released at the next periodic check, within 41 ticks.
        assertTrue(manualOff > 0 && manualOff <= 41, "manual block released after " + manualOff + " ticks");
        // 1240 ticks is 62 s at 20 ticks per second, counted from the manual release, with one
        // tick of tolerance.
        assertEquals(1240, autoOff - manualOff, 1, "auto-connect block released after " + autoOff + " ticks");
        // The block state is cleared along with the bound track.
        assertFalse(level.getBlockState(auto).getValue(DisplayBlock.STREAMING));
    }

    @Test @Order(6)
    void reconnectingParticipantReplacesItsHandle() {
        RemoteParticipant again = Sfu.joinRemote(MediaGame.LIVEKIT_URL, "watch", aliceId, "Alice");
        // A second join under the same identity while the old participant is still known.
        String out = game.host.tickUntil("Participant connected: " + aliceId, Duration.ofSeconds(10));
        assertTrue(out.contains("Participant connected: " + aliceId), out);
        // One participant handle: the new one replaced the old instead of adding to it.
        assertEquals(1, kind("RemoteParticipantRef"), FfiBridge.liveHandleKinds().toString());
        alice = again;
        String log = game.until("her camera again", () -> frames(alice, "camera") && StreamTextureManager.getTexture(camera) == 1);
        // The camera's stream handle is read from the log, so test 7 can address frames to this
        // stream.
        Matcher m = Pattern.compile("Video stream created: " + camera + " \\(stream_handle=(\\d+)\\)").matcher(log);
        assertTrue(m.find(), log);
        cameraStream = Long.parseLong(m.group(1));
    }

    /** Emits an FfiEvent through the LiveKit bridge's callback, as the native library does. */
    static void emit(FfiProto.FfiEvent event) throws Exception {
        // Called through reflection because emit is not public.
        var emit = FfiBridge.class.getDeclaredMethod("emit", byte[].class);
        emit.setAccessible(true);
        emit.invoke(null, (Object) event.toByteArray());
    }

    /** A native buffer handle of the library (a response buffer) with its address. */
    static long[] nativeBuffer() throws Exception {
        var request = FfiProto.FfiRequest.newBuilder().setNewVideoSource(VideoFrameProto.NewVideoSourceRequest.newBuilder()
                .setResolution(VideoFrameProto.VideoSourceResolution.newBuilder().setWidth(1).setHeight(1))).build();
        // The result is [handle id, data address, byte length], as used below.
        long[] buffer = FfiBridge.request(request.toByteArray());
        var response = FfiProto.FfiResponse.parseFrom(new Pointer(buffer[1]).getByteArray(0, (int) buffer[2]));
        // Only the source handle is dropped; the response buffer handle stays live and serves as a
        // frame buffer.
        FfiBridge.dropHandle(response.getNewVideoSource().getSource().getHandle().getId());
        return buffer;
    }

    /**
     * An RGBA frame with stride w * 4, so w=1 gives 4 and w=0 gives 0.
     */
    static FfiProto.FfiEvent frame(long stream, long[] buffer, int w, int h) {
        return FfiProto.FfiEvent.newBuilder().setVideoStreamEvent(VideoFrameProto.VideoStreamEvent.newBuilder()
                .setStreamHandle(stream).setFrameReceived(VideoFrameProto.VideoFrameReceived.newBuilder()
                        .setBuffer(VideoFrameProto.OwnedVideoBuffer.newBuilder()
                                .setHandle(HandleProto.FfiHandle.newBuilder().setId(buffer[0]))
                                .setInfo(VideoFrameProto.VideoBufferInfo.newBuilder().setType(VideoFrameProto.VideoBufferType.RGBA)
                                        .setWidth(w).setHeight(h).setStride(w * 4).setDataPtr(buffer[1]))))).build();
    }

    @Test @Order(7)
    void zeroSizeFrameAndFramesOfUnknownStreamsAreDroppedWithTheirBuffers() throws Exception {
        // One buffer per case, so each drop is checked on its own.
        long[] empty = nativeBuffer(), stray = nativeBuffer(), strayAudio = nativeBuffer();
        // A known stream with a 0x0 frame.
        emit(frame(cameraStream, empty, 0, 0));
        // A stream handle that no subscription owns.
        emit(frame(987_654_321L, stray, 1, 1));
        emit(FfiProto.FfiEvent.newBuilder().setAudioStreamEvent(AudioFrameProto.AudioStreamEvent.newBuilder()
                .setStreamHandle(987_654_322L).setFrameReceived(AudioFrameProto.AudioFrameReceived.newBuilder()
                        .setFrame(AudioFrameProto.OwnedAudioFrameBuffer.newBuilder()
                                .setHandle(HandleProto.FfiHandle.newBuilder().setId(strayAudio[0]))
                                .setInfo(AudioFrameProto.AudioFrameBufferInfo.newBuilder().setDataPtr(strayAudio[1])
                                        .setNumChannels(2).setSampleRate(48000).setSamplesPerChannel(1))))).build());
        // Two ticks let the events be handled.
        game.ticks(2);
        // The zero-size frame did not resize the camera texture.
        assertEquals(List.of(2, 2), List.of(StreamTextureManager.getTextureWidth(camera), StreamTextureManager.getTextureHeight(camera)));
        // false means the receiver had already dropped the buffer.
        assertFalse(FfiBridge.dropHandle(empty[0]), "zero-size frame: buffer handle left alive");
        assertFalse(FfiBridge.dropHandle(stray[0]), "video frame of an unknown stream: buffer handle left alive");
        assertFalse(FfiBridge.dropHandle(strayAudio[0]), "audio frame of an unknown stream: buffer handle left alive");
    }

    @Test @Order(8)
    void replacedCameraTrackUnpublishedLaterLeavesTheNewerStream() {
        // The first track's sid is kept to match the unpublish log below.
        String first = alice.publishVideo("camera", 2, 2, CAMERA);
        frames(alice, "camera_2"); // a second camera track: the same texture, its stream replaces the first
        assertTrue(game.host.tickUntil("Replacing existing subscription for " + camera, Duration.ofSeconds(10))
                .contains("Replacing existing subscription for " + camera));
        // The replaced, older track is unpublished after the newer one took over.
        assertTrue(alice.unpublish("camera"));
        assertTrue(game.host.tickUntil("sid=" + first, Duration.ofSeconds(10)).contains("Track unpublished by " + aliceId + ": sid=" + first));
        game.ticks(2);
        assertEquals(1, StreamTextureManager.getTexture(camera), "the newer camera's texture was torn down");
        // Exactly one video stream, the newer one.
        assertEquals(1, kind("VideoStream"), FfiBridge.liveHandleKinds().toString());
    }

    @Test @Order(9)
    void leavingStreamerIsCleanedUp() {
        game.until("her audio again", () -> alice.publishAudio(48000, 2, PCM) != null
                && DorlaLixMedia.getAudioStreamManager().getActiveLineCount() == 1);
        alice.leave();
        game.until("her camera texture removed", () -> StreamTextureManager.getTexture(camera) == -1);
        // Extra ticks let handle and audio cleanup finish after the texture goes.
        game.ticks(5);
        assertEquals(0, DorlaLixMedia.getAudioStreamManager().getActiveLineCount());
        for (String k : List.of("RemoteParticipantRef", "VideoStream", "AudioStream")) {
            assertEquals(0, kind(k), k + " handles left after she left: " + FfiBridge.liveHandleKinds());
        }
    }
}
