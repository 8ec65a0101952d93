package com.dorlalix.client.screen;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.NativeBundleCache;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.testutil.HostRun;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.junit.jupiter.api.Test;
import standin.host.Host;
import standin.licence.LicenceServer;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * C3's overlay when capture cannot load: an installed bundle holds no libraries, so the JavaCV
 * loader fails (for the whole JVM, hence a class of its own). The local client gets a licensed
 * HandshakeResponseS2C, as in MenuHostTest. The setup screen then reports that failed load.
 */
class MenuCaptureUnavailableHostTest {

    @Test
    void licensedMenuWithoutCaptureSaysThePlatformIsNotSupported() throws Exception {
        LicenceServer licence = HostRun.licenceServer();
        Host host = HostRun.start(licence.url());
        String platform = NativeDownloader.currentPlatform();
        String version = NativeDownloader.currentExpectedBundleVersion(platform);
        // An empty extracted directory marked verified makes the cache look installed with no
        // libraries. The JavaCV load then fails for the rest of the JVM.
        Files.createDirectories(NativeBundleCache.extractedDir(platform, version));
        NativeBundleCache.markVerified(platform, version, "");
        HostRun.play(host);
        ServerPlayNetworking.send(HostRun.player(host, "Player"), new HandshakeResponseS2C("0.8.8", 4, true, null, null, null, true));
        // Waits until the licensed handshake has reached the client state before opening the menu.
        HostRun.tickUntil(host, "licensed handshake", DorlaLixClientState::isLicenseValid);

        host.run("key 39");
        assertInstanceOf(DorlaLixMenuScreen.class, host.minecraft().screen);
        String menu = host.run("screen");
        assertTrue(menu.contains("Streaming is not supported on this platform."), menu);
        assertTrue(menu.contains("[Turn Camera On] (inactive)"), menu);

        // C5 over the same cached bundle: its failed load is reported, not "Setup complete".
        NativeDownloadState.reset();
        host.minecraft().setScreen(new NativeDownloadScreen(null));
        HostRun.tickUntil(host, "the setup to fail", () -> NativeDownloadState.getStage() == NativeDownloadState.Stage.FAILED);
        host.run("tick"); // the screen lays out its buttons for the stage it draws
        String setup = host.run("screen");
        // The cached bundle is reused, so setup fails at loading. The screen must report that
        // failure and offer Retry.
        assertTrue(setup.contains("Extraction failed") && setup.contains("No JNI libraries loaded from"), setup);
        assertTrue(setup.contains("[Retry]"), setup);
        host.close();
        licence.stop();
    }
}
