package com.dorlalix.license;

import com.dorlalix.DorlaLix;
import com.dorlalix.config.LicenseStore;
import com.dorlalix.testutil.HostRun;
import com.dorlalix.testutil.TestApi;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import standin.host.Host;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * S12: validation every 6000 ticks, at most once a day, of a stored key whose licence is not
 * enabled (EXPIRED, validated a day ago). The test API refuses the handshake's validation, then
 * answers valid=false: the counts are sent and the state stays. A grant is never answered.
 */
class PeriodicValidationHostTest {
    /**
     * The first /validate call, made during the handshake, is refused with 403.
     */
    private final TestApi api = TestApi.start().route("/validate", 403, "{\"error\":\"refused\"}");

    @Test
    void storedExpiredKeyIsValidatedEvery6000TicksAtMostOnceADayAndStaysExpired() {
        Host host = HostRun.start(api.url());
        // 25 hours ago is more than a day, so the first periodic validation is due at once.
        String dayAgo = Instant.now().minus(Duration.ofHours(25)).toString();
        // The licence is saved before play, so it is loaded at start and no trial is requested.
        new LicenseStore().save(new LicenseStore.LicenseData("expired-key-0001", "srv-1", LicenseState.EXPIRED,
                dayAgo, null, null, "uuid-1"));
        HostRun.play(host);
        LicenseManager m = DorlaLix.getInstance().getLicenseManager();
        assertEquals(List.of(), api.requests("/trial"), "a stored licence is loaded: no trial");
        assertEquals(1, api.requests("/validate").size(), "the handshake's validation, refused");
        // The route is switched only after the handshake, so the periodic call gets valid=false.
        api.route("/validate", 200, "{\"valid\":false,\"state\":\"EXPIRED\"}");
        host.run("join Bob 5 64 5");
        // Bob streaming gives activeStreamers 1. Bob plus the local player gives totalPlayers 2.
        DorlaLix.getInstance().getStreamerRegistry().update(HostRun.player(host, "Bob"), true, List.of("camera"));

        host.run("tick 6000");
        // A changed lastValidated shows that the answer was handled and stored.
        HostRun.tickUntil(host, "validation stored", () -> !dayAgo.equals(new LicenseStore().load().lastValidated()));
        TestApi.Request req = api.requests("/validate").get(1);
        JsonObject body = req.json();
        assertEquals("Bearer expired-key-0001", req.authorization());
        assertEquals("srv-1", body.get("serverId").getAsString());
        assertEquals(1, body.get("activeStreamers").getAsInt());
        assertEquals(2, body.get("totalPlayers").getAsInt());
        assertEquals(LicenseState.EXPIRED, m.getState());
        assertFalse(m.isFeatureEnabled());
        assertEquals(LicenseState.EXPIRED, new LicenseStore().load().state());

        // lastValidated is now recent, so another 6000 ticks make no third call.
        host.run("tick 6000");
        assertEquals(2, api.requests("/validate").size(), "validated less than a day ago");
        host.close();
        api.close();
    }
}
