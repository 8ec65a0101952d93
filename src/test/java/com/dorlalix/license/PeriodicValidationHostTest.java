package com.dorlalix.license;

import com.dorlalix.DorlaLix;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.config.LicenseStore;
import com.dorlalix.testutil.HostRun;
import com.dorlalix.testutil.TestApi;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import standin.host.Host;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * S12: validation every 6000 ticks (at most once a day), LicenseStatusS2C broadcast when the
 * licence is lost, grace when the server can't be reached. The test API answers the licence's
 * own calls (a refused trial, /activate, /validate) for this job only.
 */
class PeriodicValidationHostTest {
    private final TestApi api = TestApi.start()
            .route("/trial", 403, "{\"error\":\"Trial already used\"}")
            .route("/activate", 200, "{\"licenseKey\":\"active-key-0002\",\"expiresAt\":\"2027-01-01T00:00:00Z\"}");

    /** A day has passed since the last validation (the mod has no clock to move). */
    private static void dayPassed(LicenseManager m) throws ReflectiveOperationException {
        Field f = LicenseManager.class.getDeclaredField("lastValidated");
        f.setAccessible(true);
        f.set(m, Instant.now().minus(Duration.ofHours(25)));
    }

    private static void activate(Host host, LicenseManager m) {
        host.run("/dorlalix activate CODE-1");
        // The command's success broadcasts LicenseStatusS2C(true) to the local client.
        HostRun.tickUntil(host, "ACTIVE", () -> m.getState() == LicenseState.ACTIVE && DorlaLixClientState.isLicenseValid());
    }

    @Test
    void validationEvery6000TicksBroadcastsTheLossAndFallsIntoGraceWhenUnreachable() throws Exception {
        Host host = HostRun.start(api.url());
        HostRun.play(host);
        LicenseManager m = DorlaLix.getInstance().getLicenseManager();
        HostRun.tickUntil(host, "refused trial", () -> m.getState() == LicenseState.EXPIRED);
        activate(host, m);
        host.run("join Bob 5 64 5");
        DorlaLix.getInstance().getStreamerRegistry().update(HostRun.player(host, "Bob"), true, List.of("camera"));

        host.run("tick 6000");
        assertEquals(List.of(), api.requests("/validate"), "validated less than a day ago");

        api.route("/validate", 200, "{\"valid\":false,\"state\":\"EXPIRED\"}");
        dayPassed(m);
        String out = host.run("tick 6000") + host.tickUntil("Streaming revoked", Duration.ofSeconds(5));
        JsonObject body = api.requests("/validate").getFirst().json();
        assertEquals(1, body.get("activeStreamers").getAsInt());
        assertEquals(2, body.get("totalPlayers").getAsInt());
        assertEquals(LicenseState.EXPIRED, m.getState());
        assertTrue(out.contains("[License] Server license status update: valid=false"), out);
        assertTrue(out.contains("[CHAT] DorlaLix: the server's license has expired. Streaming has stopped."), out);
        assertEquals(0, DorlaLix.getInstance().getStreamerRegistry().getActiveCount());

        activate(host, m);
        dayPassed(m);
        api.close(); // unreachable from now on
        out = host.run("tick 6000");
        HostRun.tickUntil(host, "GRACE", () -> m.getState() == LicenseState.GRACE);
        assertTrue(m.isFeatureEnabled());
        assertEquals(LicenseState.GRACE, new LicenseStore().load().state());
        out += host.run("tick 5");
        assertFalse(out.contains("Server license status update"), "grace is no loss: nothing broadcast");
        assertTrue(DorlaLixClientState.isLicenseValid());
        host.close();
    }
}
