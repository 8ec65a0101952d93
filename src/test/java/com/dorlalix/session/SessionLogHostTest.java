package com.dorlalix.session;

import com.dorlalix.DorlaLix;
import com.dorlalix.config.LicenseStore;
import com.dorlalix.license.LicenseState;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.testutil.HostRun;
import com.dorlalix.testutil.TestApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.host.Host;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * S11: the session log's JSONL file, its ack map, and the flush to /sessions/report when the
 * server stops. The reporter needs a licence key: the store holds an EXPIRED licence (a key,
 * features off, nothing passes the check); the test API answers /sessions/report and refuses
 * everything else. The session opens behind the check (the receiver's post-check call) and
 * closes through the real StreamUpdateC2S(false).
 */
class SessionLogHostTest {
    /**
     * Only /validate is routed, and it refuses; /sessions/report is added later.
     */
    private static final TestApi API = TestApi.start().route("/validate", 403, "{\"error\":\"refused\"}");

    @AfterAll
    static void stop() { API.close(); }

    @Test
    void eventsAreAppendedAndTheStopFlushMarksOnlyAckedIdsSynced() {
        Host host = HostRun.start(API.url());
        // The key is saved before play, so the reporter has a bearer key while features stay off.
        new LicenseStore().save(new LicenseStore.LicenseData("expired-key-0001", "srv-1", LicenseState.EXPIRED,
                Instant.now().toString(), null, null, "uuid-1"));
        HostRun.play(host);
        DorlaLix mod = DorlaLix.getInstance();
        // EXPIRED keeps features off, so nothing passes the check.
        assertFalse(mod.getLicenseManager().isFeatureEnabled());
        ServerPlayer player = HostRun.player(host, "Player");

        // Opens the session the way the receiver does after the check.
        mod.getSessionLog().recordStart(player.getUUID(), "Player", List.of("camera"));
        ClientPlayNetworking.send(new StreamUpdateC2S(false, List.of()));
        host.run("tick 2");

        // Both events are still unsynced before any report.
        List<SessionEvent> logged = new SessionLogStore().loadUnsynced();
        assertEquals(2, HostRun.read(Path.of("config/dorlalix/sessions.jsonl")).lines().count());
        assertEquals(List.of(SessionEvent.Type.SESSION_START, SessionEvent.Type.SESSION_END),
                logged.stream().map(SessionEvent::type).toList());
        String startId = logged.get(0).id(), endId = logged.get(1).id();
        // The report acknowledges only the start event.
        API.route("/sessions/report", 200, "{\"synced\":[\"" + startId + "\"]}");
        // Nothing is flushed while the server runs.
        assertEquals(List.of(), API.requests("/sessions/report"), "no flush before the stop");

        // Stopping the server triggers the single flush.
        host.run("disconnect");

        List<TestApi.Request> reports = API.requests("/sessions/report");
        assertEquals(1, reports.size());
        // The stored key is sent as a Bearer token.
        assertEquals("Bearer expired-key-0001", reports.get(0).authorization());
        JsonArray sent = reports.get(0).json().getAsJsonArray("events");
        assertEquals(startId, sent.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("session_start", sent.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("[\"camera\"]", sent.get(0).getAsJsonObject().get("kinds").toString());
        assertEquals(endId, sent.get(1).getAsJsonObject().get("id").getAsString());
        assertEquals("session_end", sent.get(1).getAsJsonObject().get("type").getAsString());

        var acks = JsonParser.parseString(HostRun.read(Path.of("config/dorlalix/sessions-synced.json"))).getAsJsonObject();
        // Only acknowledged ids are marked synced.
        assertEquals(java.util.Set.of(startId), acks.keySet());
        // The unacknowledged end event stays queued for a later flush.
        assertEquals(List.of(endId), new SessionLogStore().loadUnsynced().stream().map(SessionEvent::id).toList());
    }
}
