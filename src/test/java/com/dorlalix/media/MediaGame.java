package com.dorlalix.media;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.testutil.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import com.dorlalix.client.render.StreamGlTexture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.host.Host;
import standin.licence.LicenceServer;
import standin.livekit.Tokens;

/**
 * The stand-in game for media tests: the refusing licence stand-in, the host with the local
 * player in a world and the handshake answered (refused), optionally the JavaCV natives loaded.
 * Payloads the token API would have caused are sent by the server to the local player.
 */
final class MediaGame implements AutoCloseable {
    public static final String LIVEKIT_URL = "ws://livekit.test";

    public final Host host;
    private final LicenceServer licence;

    MediaGame(String name, boolean capture) throws Exception {
        // Debug logging for dorlalix is set before the host starts.
        System.setProperty("org.slf4j.simpleLogger.log.dorlalix", "debug");
        licence = HostRun.licenceServer();
        HostRun.clean(); // no licence or setting left by another test class
        HostRun.write(Path.of("config/dorlalix/config.properties"), "api_url=" + licence.url() + "\n");
        // A fresh update check result, so the client makes no network call.
        HostRun.write(Path.of("config/dorlalix-client.json"),
                "{\"lastUpdateCheckAt\":" + System.currentTimeMillis() + ",\"privacyAcknowledged\":false}");
        // Each name gets its own run directory, and world.json is deleted so every class starts in
        // a fresh world.
        Path run = Path.of("run-" + name).toAbsolutePath();
        Files.createDirectories(run);
        Files.deleteIfExists(run.resolve("world.json"));
        host = new Host(run);
        host.run("play");
        // Tests start only once the handshake answer has arrived, so the client state is settled.
        until("handshake answer", () -> DorlaLixClientState.getHandshakeState() == DorlaLixClientState.HandshakeState.RECEIVED);
        // Natives for the current platform are extracted only when capture is asked for.
        if (capture) NativeDownloader.extractFromJar(NativeDownloader.currentExpectedBundleVersion(NativeDownloader.currentPlatform()));
    }

    public Minecraft mc() { return host.minecraft(); }

    public String uuid() { return mc().player.getUUID().toString(); }

    public ServerPlayer serverPlayer() { return host.server().getPlayerList().getPlayerByName(Host.LOCAL_PLAYER); }

    /** The server sends the payload to the local player's client. */
    public void toClient(CustomPacketPayload payload) {
        ServerPlayNetworking.send(serverPlayer(), payload);
    }

    /** What the token API would have answered for the local player, sent as the server does. */
    public void grantToken(String room) {
        // The token names the room, the player's UUID and the local player's name, matching what
        // published() and the viewer's events look for.
        toClient(new TokenResponseS2C(Tokens.make(room, uuid(), Host.LOCAL_PLAYER), LIVEKIT_URL, room, 3600, null));
    }

    /** Ticks the game until the condition holds, failing after 15 seconds; what the ticks printed. */
    public String until(String what, BooleanSupplier condition) {
        StringBuilder out = new StringBuilder();
        // 15 s in nanoseconds.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            out.append(host.run("tick"));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return out.toString();
    }

    /** The ARGB pixel of a stream texture as last uploaded. */
    public static int pixel(String trackId, int x, int y) {
        // The texture registered for a track is expected to be a DynamicTexture. Otherwise the
        // cast throws.
        var texture = (DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(StreamGlTexture.locationFor(trackId));
        return texture.getUploadedImage().getPixel(x, y);
    }

    /** Runs n game ticks and returns what they printed. */
    public String ticks(int n) { return host.run("tick " + n); }

    @Override
    public void close() {
        // The host is closed before the licence server it calls is stopped.
        host.close();
        licence.stop();
    }
}
