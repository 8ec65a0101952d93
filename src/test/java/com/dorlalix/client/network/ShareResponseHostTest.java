package com.dorlalix.client.network;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.testutil.HostRun;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.host.Host;
import standin.licence.LicenceServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * C12 success: the ShareResponseS2C the server's RequestShareC2S receiver sends after a minted
 * share (behind the licence), sent the same way to the local player -> clipboard and chat.
 */
class ShareResponseHostTest {
    private static final LicenceServer LICENCE = HostRun.licenceServer();

    @AfterAll
    static void stop() { LICENCE.stop(); }

    @Test
    void mintedShareUrlGoesToClipboardAndChat() {
        Host host = HostRun.start(LICENCE.url());
        HostRun.play(host);
        String url = "https://view.example/s/ABC123";
        // The response goes straight to the local player rather than through a RequestShareC2S
        // round trip; one tick delivers and handles it.
        ServerPlayNetworking.send(HostRun.player(host, "Player"), new ShareResponseS2C("ABC123", url, 1_900_000_000_000L, null));
        host.tick();

        // §a and §f are formatting codes (green, then white), and the line must match exactly,
        // codes included.
        assertTrue(host.minecraft().getLastFrame().texts().contains("§aShare URL copied to clipboard: §f" + url),
                "chat line on the HUD: " + host.minecraft().getLastFrame().texts());
        assertEquals(url, host.minecraft().keyboardHandler.getClipboard());
        assertTrue(DorlaLixClientState.isWebSharingActive());
        assertEquals("ABC123", DorlaLixClientState.getActiveShareCode());
        assertEquals(url, DorlaLixClientState.getActiveShareUrl());
        assertEquals(1_900_000_000_000L, DorlaLixClientState.getActiveShareExpiresAt());
        host.close();
    }
}
