package com.dorlalix.proximity;

import com.dorlalix.DorlaLix;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.testutil.HostRun;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.host.Host;
import standin.licence.LicenceServer;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * S10: every 20 ticks VisibilityS2C show/hide per viewer and ViewersS2C per streamer. Begins
 * behind the licence with both players in the registry (what an accepted StreamUpdateC2S leaves):
 * Bob streams to the local client; the local player streams to Bob.
 */
class ProximityHostTest {
    private static final LicenceServer LICENCE = HostRun.licenceServer();

    @AfterAll
    static void stop() { LICENCE.stop(); }

    private static List<String> bobTracks() {
        return DorlaLixClientState.getVisibleStreamers().stream()
                .filter(s -> s.name().equals("Bob")).map(DorlaLixClientState.VisibleStreamer::trackTypes)
                .findFirst().orElse(null);
    }

    @Test
    void visibilityAndViewersFollowRangeLevelAndTrackTypes() {
        Host host = HostRun.start(LICENCE.url());
        HostRun.play(host);
        // Bob joins at x = 10.5.
        host.run("join Bob 10.5 64 0.5");
        StreamerRegistry registry = DorlaLix.getInstance().getStreamerRegistry();
        registry.update(HostRun.player(host, "Player"), true, List.of("screen"));
        registry.update(HostRun.player(host, "Bob"), true, List.of("camera"));

        // 20 ticks is one visibility cycle.
        String out = host.run("tick 20");
        assertTrue(out.contains("Streamer visible: Bob ([camera])"), out);
        assertEquals(List.of("camera"), bobTracks());
        assertEquals(List.of("Bob"), DorlaLixClientState.getViewerNames());
        // Unchanged state is not re-sent.
        assertFalse(host.run("tick 20").contains("Streamer visible"), "nothing changed: nothing re-sent");

        // A change in track types alone is enough to re-send.
        registry.update(HostRun.player(host, "Bob"), true, List.of("camera", "screen"));
        host.run("tick 20");
        assertEquals(List.of("camera", "screen"), bobTracks(), "track-type change re-sent");

        host.run("tp Bob 32.5 64 0.5"); // exactly the default range of 32
        host.run("tick 20");
        assertNotNull(bobTracks());
        // Half a block past 32: the range boundary is inclusive.
        host.run("tp Bob 33 64 0.5");
        host.run("tick 20");
        assertNull(bobTracks(), "out of range: hidden");
        // Hiding Bob also removes him from the local viewer list.
        assertEquals(List.of(), DorlaLixClientState.getViewerNames());

        host.run("tp Bob 10.5 64 0.5");
        host.run("tick 20");
        assertNotNull(bobTracks());
        assertEquals(List.of("Bob"), DorlaLixClientState.getViewerNames());
        // The same coordinates in another level still hide him.
        host.run("tp Bob nether");
        host.run("tick 20");
        assertNull(bobTracks(), "other level: hidden");
        assertEquals(List.of(), DorlaLixClientState.getViewerNames());

        host.run("tp Bob overworld");
        // Both level and position are restored before the check.
        host.run("tp Bob 10.5 64 0.5");
        host.run("tick 20");
        assertNotNull(bobTracks());
        registry.update(HostRun.player(host, "Player"), false, List.of());
        registry.update(HostRun.player(host, "Bob"), false, List.of());
        host.run("tick 20");
        // With no streamers left, the hide is still sent.
        assertEquals(0, DorlaLixClientState.getVisibleStreamerCount(), "the last streamer stopped: hidden");
        host.close();
    }
}
