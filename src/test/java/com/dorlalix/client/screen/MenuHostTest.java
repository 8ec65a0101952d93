package com.dorlalix.client.screen;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.testutil.HostRun;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.host.Host;
import standin.licence.LicenceServer;

import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

/**
 * C3 controls, C4 settings and C16 device selection, past the menu's gates. The server itself
 * stays unlicensed; the local client gets the HandshakeResponseS2C a licensed server sends, so its
 * own handshake receiver leaves the state the menu checks.
 */
class MenuHostTest {
    private static final Path CLIENT_CONFIG = Path.of("config/dorlalix-client.json");
    private static LicenceServer licence;
    private static Host host;

    @BeforeAll
    static void licensedClient() {
        licence = HostRun.licenceServer();
        host = HostRun.start(licence.url());
        HostRun.play(host);
        // The packet is sent from the server side so the client's own handshake receiver handles
        // it. The receiver runs on a later tick, so setup waits on the resulting client state, not
        // on the send.
        ServerPlayNetworking.send(HostRun.player(host, "Player"), new HandshakeResponseS2C("0.8.8", 4, true, null, null, null, true));
        HostRun.tickUntil(host, "licensed handshake", DorlaLixClientState::isLicenseValid);
    }

    @AfterAll
    static void stop() {
        // Teardown runs in reverse of setup: the host closes before the licence server it was
        // started against stops.
        host.close();
        licence.stop();
    }

    /** `'` past the native-setup gate (the bundled natives extracted once per JVM). */
    private static Screen openMenu() {
        // Clearing the screen first means the key opens the menu from the world, whatever an
        // earlier test left open.
        host.minecraft().setScreen(null);
        host.run("key 39");
        // Only the first open in a JVM shows the native-setup screen. Later opens go straight to
        // the menu.
        if (host.minecraft().screen instanceof NativeDownloadScreen) {
            HostRun.tickUntil(host, "natives extracted", () -> NativeDownloadState.getStage() == NativeDownloadState.Stage.DONE);
            // One more tick after DONE, so the screen offers Continue before it is clicked.
            host.tick();
            host.run("click Continue");
        }
        assertInstanceOf(DorlaLixMenuScreen.class, host.minecraft().screen);
        return host.minecraft().screen;
    }

    /** The label of the first widget whose label starts so, from a `screen` dump. */
    private static String label(String dump, String start) {
        // Dump lines look like "[label] ..."; this returns the text between "[" and the first "]",
        // or null if no line matches. Only the prefix is matched, so the start must be specific
        // enough to pick one widget.
        return dump.lines().map(String::strip).filter(l -> l.startsWith("[" + start))
                .map(l -> l.substring(1, l.indexOf(']'))).findFirst().orElse(null);
    }

    private static JsonObject clientConfig() {
        return JsonParser.parseString(HostRun.read(CLIENT_CONFIG)).getAsJsonObject();
    }

    @Test
    void c3MenuControlsPrivacyStepAndShareToWeb() {
        openMenu();
        String menu = host.run("screen");
        // The trailing newline proves these buttons carry no " (inactive)" suffix.
        assertTrue(menu.contains("[Turn Camera On]\n") && menu.contains("[Share Screen]\n"), menu);
        assertTrue(menu.contains("[Share to web: OFF] (inactive)"), "nothing live to share: " + menu);
        assertFalse(menu.contains("not licensed"), menu);

        host.run("click Turn Camera On");
        assertInstanceOf(HowItWorksScreen.class, host.minecraft().screen);
        host.run("click Don't show");
        host.run("click I Understand");
        assertTrue(clientConfig().get("privacyAcknowledged").getAsBoolean());
        assertTrue(host.run("screen").contains("[Camera: requesting…]"), "a camera token was requested");
        // The server is unlicensed: its token refusal is what stops the start (C6 is behind it).
        String out = host.tickUntil("couldn't start stream", Duration.ofSeconds(5));
        assertTrue(out.contains("DorlaLix is not licensed on this server."), out);

        DorlaLixClientState.setCameraOn(true); // as a started camera (C6) leaves it
        openMenu();
        host.run("click Share to web: OFF");
        assertTrue(host.run("screen").contains("[Share to web: ON]"));
        out = host.tickUntil("Share to web:", Duration.ofSeconds(5));
        assertTrue(out.contains("[CHAT] §cShare to web: DorlaLix is not licensed on this server."),
                "RequestShareC2S reached the server's receiver: " + out);
        assertFalse(DorlaLixClientState.isWebSharingActive());
        // Reset so later tests see the camera off.
        DorlaLixClientState.setCameraOn(false);
    }

    @Test
    void c4SettingsAreCycledSavedAndReadBack() {
        Screen menu = openMenu();
        host.run("click Settings");
        assertInstanceOf(SettingsScreen.class, host.minecraft().screen);
        String before = host.run("screen");
        assertEquals("Viewing Range: 64 blocks", label(before, "Viewing Range"));
        assertEquals("Billboard Position: Above", label(before, "Billboard Position"));
        assertEquals("Self View Side: Right", label(before, "Self View Side"));
        assertEquals("Self View Size: Medium", label(before, "Self View Size"));
        // From 64 blocks, three steps of the cycle reach Unlimited.
        for (int i = 0; i < 3; i++) host.run("click Viewing Range");
        host.run("click Billboard Position");
        host.run("click Self View Side");
        host.run("click Self View Size");
        String after = host.run("screen");
        assertEquals("Viewing Range: Unlimited", label(after, "Viewing Range"));
        assertEquals("Billboard Position: Left", label(after, "Billboard Position"));
        assertEquals("Self View Side: Left", label(after, "Self View Side"));
        assertEquals("Self View Size: Hidden", label(after, "Self View Size"));

        JsonObject saved = clientConfig();
        // Unlimited is saved as -1.
        assertEquals(-1, saved.get("proximityRange").getAsInt());
        assertEquals("LEFT", saved.get("webcamPosition").getAsString());
        assertEquals("LEFT", saved.get("webcamSide").getAsString());
        assertEquals("HIDDEN", saved.get("selfViewSize").getAsString());

        // Read back: change one more value, put the saved file back, load it, reopen.
        String file = HostRun.read(CLIENT_CONFIG);
        // This extra click is saved as well. Writing the earlier file back and reloading it means
        // the reopened screen must show Unlimited from the file, not from memory.
        host.run("click Viewing Range");
        HostRun.write(CLIENT_CONFIG, file);
        DorlaLixClientConfig.load();
        host.run("click Done");
        // Done returns to the very same menu instance, not a new one.
        assertSame(menu, host.minecraft().screen);
        host.run("click Settings");
        assertEquals("Viewing Range: Unlimited", label(host.run("screen"), "Viewing Range"));
    }

    @Test
    void c16DeviceSelectionOffersTheDefaultSourceAndBack() {
        Screen parent = openMenu();
        // Opened directly over the menu. The second argument selects the source kind, "camera" or
        // "screen".
        host.minecraft().setScreen(new DeviceSelectionScreen(parent, "camera"));
        String camera = host.run("screen");
        assertTrue(camera.contains("Select Device") && camera.contains("[Default Camera]") && camera.contains("[Back]"), camera);
        host.run("click Back");
        assertSame(parent, host.minecraft().screen);

        host.minecraft().setScreen(new DeviceSelectionScreen(parent, "screen"));
        String screen = host.run("screen");
        assertTrue(screen.contains("[Share Entire Screen]") && !screen.contains("Default Camera"), screen);
        // Escape returns to the parent just as Back does.
        host.run("esc");
        assertSame(parent, host.minecraft().screen);

        host.minecraft().setScreen(new DeviceSelectionScreen(parent, "camera"));
        String out = host.run("click Default Camera");
        // Picking the default camera returns to the parent even with no webcam present. The
        // message shows the publish was attempted.
        assertTrue(out.contains("No webcam devices available"), "the camera publish ran: " + out);
        assertSame(parent, host.minecraft().screen);
    }
}
