package com.dorlalix.license;

import com.dorlalix.config.LicenseStore;
import com.dorlalix.testutil.TestApi;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static com.dorlalix.testutil.TestApi.await;
import static org.junit.jupiter.api.Assertions.*;

class LicenseManagerTest {

    private static final String TRIAL = "{\"licenseKey\":\"trial-key-0001\",\"credit\":5.0,\"expiresWhenExhausted\":true}";

    private TestApi api;

    @BeforeEach
    void setUp() {
        TestApi.deleteModConfig();
        api = TestApi.start().route("/trial", 200, TRIAL);
    }

    @AfterEach
    void tearDown() {
        api.close();
        TestApi.deleteModConfig();
    }

    private LicenseManager manager() {
        return new LicenseManager(new LicenseStore(), new LicenseValidator(api.url()));
    }

    private static LicenseState stored() {
        LicenseStore.LicenseData data = new LicenseStore().load();
        return data == null ? null : data.state();
    }

    /** A manager that has provisioned its trial and saved it. */
    private LicenseManager trialManager() {
        LicenseManager m = manager();
        m.initialize("127.0.0.1", 25565);
        await("persisted trial", () -> stored() == LicenseState.TRIAL);
        return m;
    }

    /** A trial manager activated through /activate. */
    private LicenseManager activeManager() throws InterruptedException {
        api.route("/activate", 200, "{\"licenseKey\":\"active-key-0002\",\"expiresAt\":\"2027-01-01T00:00:00Z\"}");
        LicenseManager m = trialManager();
        CountDownLatch done = new CountDownLatch(1);
        m.activate("CODE-123", done::countDown, msg -> fail("activation failed: " + msg));
        assertTrue(done.await(5, TimeUnit.SECONDS), "onSuccess not called");
        return m;
    }

    @Test
    void freshStartProvisionsTrialThatTheNextStartLoads() {
        LicenseManager first = trialManager();
        assertEquals(LicenseState.TRIAL, first.getState());
        assertEquals("trial-key-0001", first.getLicenseKey());
        assertTrue(first.isFeatureEnabled());

        JsonObject body = api.requests("/trial").getFirst().json();
        assertEquals(first.getServerId(), body.get("serverId").getAsString());
        assertTrue(first.getServerId().matches("[0-9a-f]{64}"), first.getServerId());
        assertEquals("fabric", body.get("loader").getAsString());

        LicenseManager second = manager();
        second.initialize("10.0.0.2", 25566); // a stored server id survives an address change
        assertEquals(LicenseState.TRIAL, second.getState());
        assertEquals("trial-key-0001", second.getLicenseKey());
        assertEquals(first.getServerId(), second.getServerId());
        assertEquals(1, api.requests("/trial").size(), "a loaded trial must not be provisioned again");
    }

    @Test
    void refusedTrialLeavesLicenceExpired() {
        api.route("/trial", 403, "{\"error\":\"Trial already used\"}");
        LicenseManager m = manager();
        AtomicInteger invalidated = new AtomicInteger();
        m.setOnLicenseInvalidated(invalidated::incrementAndGet);
        m.initialize("127.0.0.1", 25565);

        await("EXPIRED", () -> m.getState() == LicenseState.EXPIRED);
        assertFalse(m.isFeatureEnabled());
        assertNull(m.getLicenseKey());
        assertEquals(0, invalidated.get(), "features were never enabled, so nothing was invalidated");
    }

    @Test
    void activationSuccessMakesLicenceActiveAndPersistsIt() throws InterruptedException {
        LicenseManager m = activeManager();
        assertEquals(LicenseState.ACTIVE, m.getState());
        assertEquals("active-key-0002", m.getLicenseKey());
        assertEquals("2027-01-01T00:00:00Z", m.getExpiresAt());

        JsonObject body = api.requests("/activate").getFirst().json();
        assertEquals("CODE-123", body.get("activationCode").getAsString());
        assertEquals(m.getServerId(), body.get("serverId").getAsString());

        LicenseStore.LicenseData data = new LicenseStore().load();
        assertEquals(LicenseState.ACTIVE, data.state());
        assertEquals("active-key-0002", data.licenseKey());
        assertNull(data.trialCreditRemaining());
    }

    @Test
    void activationFailurePassesServerMessageAndKeepsTrial() throws InterruptedException {
        api.route("/activate", 400, "{\"error\":\"Invalid activation code\"}");
        LicenseManager m = trialManager();
        AtomicReference<String> message = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        m.activate("BAD", () -> fail("onSuccess called"), msg -> { message.set(msg); done.countDown(); });

        assertTrue(done.await(5, TimeUnit.SECONDS), "onFailure not called");
        // The command strips everything up to the last ": " (the exception class name).
        assertTrue(message.get().endsWith("Invalid activation code"), message.get());
        assertEquals(LicenseState.TRIAL, m.getState());
        assertEquals("trial-key-0001", m.getLicenseKey());
    }

    @Test
    void unreachableServerPutsActiveLicenceIntoGrace() throws InterruptedException {
        LicenseManager m = activeManager();
        AtomicInteger invalidated = new AtomicInteger();
        m.setOnLicenseInvalidated(invalidated::incrementAndGet);
        api.close(); // the port now refuses connections

        m.forceRevalidation(0, 0);
        await("persisted GRACE", () -> stored() == LicenseState.GRACE);
        assertEquals(LicenseState.GRACE, m.getState());
        assertTrue(m.isFeatureEnabled());
        assertEquals(0, invalidated.get());
    }

    @Test
    void invalidationCallbackFiresOnceWhenFeaturesTurnOff() throws InterruptedException {
        LicenseManager m = activeManager();
        AtomicInteger invalidated = new AtomicInteger();
        m.setOnLicenseInvalidated(invalidated::incrementAndGet);
        api.route("/validate", 200, "{\"valid\":false,\"state\":\"EXPIRED\"}");

        m.forceRevalidation(2, 7);
        await("persisted EXPIRED", () -> stored() == LicenseState.EXPIRED);
        assertEquals(1, invalidated.get());
        assertFalse(m.isFeatureEnabled());

        TestApi.Request req = api.requests("/validate").getFirst();
        assertEquals("Bearer active-key-0002", req.authorization());
        assertEquals(m.getServerId(), req.json().get("serverId").getAsString());
        assertEquals(2, req.json().get("activeStreamers").getAsInt());
        assertEquals(7, req.json().get("totalPlayers").getAsInt());

        // Staying disabled is no new transition.
        CountDownLatch done = new CountDownLatch(1);
        m.validateForHandshake(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(2, api.requests("/validate").size());
        assertEquals(1, invalidated.get());
    }
}
