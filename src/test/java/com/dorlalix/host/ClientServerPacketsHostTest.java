package com.dorlalix.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlalix.DorlaLix;
import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.DorlaLixClientState.HandshakeState;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.HandshakeC2S;
import com.dorlalix.network.payloads.RequestShareC2S;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.proximity.ProximityTracker;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local client joined to the server: handshake, refused requests, gates, disconnects. */
class ClientServerPacketsHostTest {
    /**
     * The log line each join waits for: the client has processed the server's reply.
     */
    static final String ANSWERED = "[Handshake] State updated — handshake: RECEIVED";
    static Game game;

    @BeforeAll
    static void start() throws Exception { game = Game.start(null); }

    @AfterAll
    static void stop() throws Exception { game.close(); }

    /**
     * server() is null when not in a world. Leaving after each test makes the next join send a
     * fresh handshake.
     */
    @AfterEach
    void leave() { if (game.host.server() != null) game.run("disconnect"); }

    static Minecraft mc() { return game.host.minecraft(); }

    static String join() { return game.runAndAwait("play", ANSWERED); }

    @Test
    void handshakeSentOnJoinIsAnsweredUnlicensed() {
        String out = join();
        assertTrue(out.contains("[Handshake] Sending to server — version: 0.8.8, protocol: 4"), out);
        assertTrue(out.contains("[Handshake] Sending response to Player: licensed=false"), out);
        assertEquals(HandshakeState.RECEIVED, DorlaLixClientState.getHandshakeState());
        assertFalse(DorlaLixClientState.isLicenseValid());
        assertEquals("0.8.8", DorlaLixClientState.getServerModVersion());
        assertTrue(DorlaLixClientState.isServerAllowsWebSharing());
    }

    @Test
    void handshakeWithAnotherProtocolIsRefused() {
        join();
        // Awaiting from the mark keeps earlier output from matching.
        int m = game.mark();
        // Protocol 3 against the server's 4.
        ClientPlayNetworking.send(new HandshakeC2S("0.8.8", 3));
        String out = game.await(m, "[Handshake] Server message: Protocol version mismatch. Server: 4, Client: 3");
        assertTrue(out.contains("[Handshake] Protocol mismatch — rejecting"), out);
        assertTrue(out.contains("[Handshake] License valid: false"), out);
    }

    @Test
    void handshakeTimesOutAfter100TicksWhenTheServerNeverAnswers() {
        game.run("play");
        // Only the client ticks: the server never runs the queued handshake, so no answer comes.
        for (int i = 0; i < 100; i++) mc().runTick();
        // At 20 ticks per second, 100 ticks is the 5 s in the timeout message. The state is still
        // pending after tick 100 and times out on tick 101.
        assertEquals(HandshakeState.PENDING, DorlaLixClientState.getHandshakeState());
        int m = game.mark();
        mc().runTick();
        assertEquals(HandshakeState.TIMEOUT, DorlaLixClientState.getHandshakeState());
        assertTrue(game.log(m).contains("[Handshake] Timed out waiting for server response (5s)"), game.log(m));
    }

    @Test
    void tokenRequestIsRefusedAndTheClientDropsItsPendingStart() {
        join();
        int m = game.mark();
        // What the menu's camera button does (the menu itself is behind the licence gate).
        DorlaLixClientState.setPendingCameraStart(true);
        ClientPlayNetworking.send(new RequestTokenC2S(mc().player.getUUID(), "camera"));
        String out = game.await(m, "[CHAT] §cDorlaLix: couldn't start stream — DorlaLix is not licensed on this server.");
        assertTrue(out.contains("Token request failed: DorlaLix is not licensed on this server."), out);
        assertFalse(DorlaLixClientState.isPendingCameraStart());
        assertNull(DorlaLixClientState.getLiveKitToken());
    }

    @Test
    void shareRequestIsRefusedInChat() {
        join();
        int m = game.mark();
        DorlaLixClientState.setWebSharingActive(true); // the menu marks it active before the reply
        ClientPlayNetworking.send(new RequestShareC2S(mc().player.getUUID(), "Player", List.of("WEBCAM")));
        game.await(m, "[CHAT] §cShare to web: DorlaLix is not licensed on this server.");
        assertFalse(DorlaLixClientState.isWebSharingActive());
    }

    @Test
    void menuKeyShowsTheTrialExpiredGateWithItsLinks() {
        join();
        assertTrue(game.run("key 39").contains("Screen: DorlaLix — not licensed on this server (TrialExpiredScreen)"));
        game.run("click Activate DorlaLix");
        // getLastOpened records the URI handed to the platform's opener.
        assertEquals(URI.create(DorlaLixConstants.ACTIVATE_URL), Util.getPlatform().getLastOpened());
        game.run("click Support on Patreon");
        assertEquals(URI.create(DorlaLixConstants.PATREON_URL), Util.getPlatform().getLastOpened());
        assertTrue(game.run("click Back").contains("Screen: none (in the world)"));
    }

    @Test
    void playerDisconnectEndsTheSessionRevokesTheShareAndForgetsThePlayer() throws Exception {
        join();
        game.run("join Bob 100 64 100");
        DorlaLix mod = DorlaLix.getInstance();
        for (String name : List.of("Bob", "Player")) {
            // The state a licensed stream and share leave behind (StreamUpdateC2S, RequestShareC2S).
            ServerPlayer p = game.player(name);
            mod.getStreamerRegistry().update(p, true, List.of("camera"));
            mod.getSessionLog().recordStart(p.getUUID(), name, List.of("camera"));
            DorlaLixNetworking.recordActiveShare(p.getUUID(), name + "CODE");
        }
        UUID bob = game.player("Bob").getUUID(), player = game.player("Player").getUUID();
        // Twenty ticks let the proximity tracker run, so it holds Bob before he leaves.
        game.run("tick 20");
        assertTrue(trackerViewers().containsKey(bob));

        int m = game.mark();
        game.run("leave Bob");
        // The DELETE is sent even though it is answered 403. The local share record is cleared
        // regardless.
        game.await(m, "DELETE /share/BobCODE -> 403");
        assertFalse(mod.getStreamerRegistry().isStreaming(bob));
        assertNull(DorlaLixNetworking.getActiveShareCode(bob));
        assertFalse(trackerViewers().containsKey(bob));
        // Bob leaving removes only Bob's entries.
        assertTrue(mod.getStreamerRegistry().isStreaming(player));

        game.run("disconnect");
        game.await(m, "DELETE /share/PlayerCODE -> 403");
        assertFalse(mod.getStreamerRegistry().isStreaming(player));
        assertNull(DorlaLixNetworking.getActiveShareCode(player));
        // Exactly two ends are expected, in leave order: Bob, then Player.
        List<String> ends = Files.readAllLines(Path.of("config/dorlalix/sessions.jsonl")).stream()
            .filter(l -> l.contains("DISCONNECT_END")).toList();
        assertEquals(2, ends.size(), ends.toString());
        assertTrue(ends.get(0).contains(bob.toString()) && ends.get(1).contains(player.toString()), ends.toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, ?> trackerViewers() throws ReflectiveOperationException {
        // Read by reflection since visibilityMap is private. Renaming the field breaks this test.
        Field f = ProximityTracker.class.getDeclaredField("visibilityMap");
        f.setAccessible(true);
        return (Map<UUID, ?>) f.get(DorlaLix.getInstance().getProximityTracker());
    }

    @Test
    void clientDisconnectDisconnectsMediaAndResetsTheClientState() {
        join();
        // The media layer a licensed join brings up (menu or VisibilityS2C).
        assertTrue(DorlaLixMedia.ensureInitialized());
        String out = game.run("disconnect");
        assertTrue(out.contains("Disconnected from server — cleaning up DorlaLix"), out);
        assertTrue(out.contains("DorlaLix media disconnected"), out);
        assertFalse(DorlaLixMedia.isConnected());
        // The handshake returns to NOT_SENT, so the next join sends it again.
        assertEquals(HandshakeState.NOT_SENT, DorlaLixClientState.getHandshakeState());
        assertFalse(DorlaLixClientState.isServerAllowsWebSharing());
        assertNull(DorlaLixClientState.getServerModVersion());
    }
}
