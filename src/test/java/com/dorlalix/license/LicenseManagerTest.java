package com.dorlalix.license;

import com.dorlalix.config.LicenseStore;
import com.dorlalix.testutil.TestApi;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static com.dorlalix.testutil.TestApi.await;
import static org.junit.jupiter.api.Assertions.*;

/** The licence manager's start against a local responder that refuses the trial, as the licence stand-in does. */
class LicenseManagerTest {

    @Test
    void refusedTrialLeavesLicenceExpiredAndEnablesNothing() {
        // The mod config is deleted before and after the test. A stored licence from another test
        // would skip the trial, and this test must leave none behind.
        TestApi.deleteModConfig();
        try (TestApi api = TestApi.start().route("/trial", 403, "{\"error\":\"Trial already used\"}")) {
            LicenseManager m = new LicenseManager(new LicenseStore(), new LicenseValidator(api.url()));
            AtomicInteger invalidated = new AtomicInteger();
            m.setOnLicenseInvalidated(invalidated::incrementAndGet);
            m.initialize("127.0.0.1", 25565);

            // initialize works asynchronously, so the state is polled rather than read at once.
            await("EXPIRED", () -> m.getState() == LicenseState.EXPIRED);
            assertFalse(m.isFeatureEnabled());
            assertNull(m.getLicenseKey());
            assertEquals(0, invalidated.get(), "features were never enabled, so nothing was invalidated");
            assertNull(new LicenseStore().load(), "a refusal is not stored");

            JsonObject body = api.requests("/trial").getFirst().json();
            assertEquals(m.getServerId(), body.get("serverId").getAsString());
            // The sent id equals the manager's and is 64 lowercase hex characters.
            assertTrue(m.getServerId().matches("[0-9a-f]{64}"), m.getServerId());
            assertEquals("fabric", body.get("loader").getAsString());
        } finally {
            TestApi.deleteModConfig();
        }
    }
}
