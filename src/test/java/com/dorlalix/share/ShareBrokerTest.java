package com.dorlalix.share;

import com.dorlalix.testutil.TestApi;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ShareBrokerTest {

    /**
     * A fixed UUID keeps the playerUuid assertion exact.
     */
    private static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-00000000abcd");

    private final TestApi api = TestApi.start();
    /**
     * Bound to this test's server, whose port is picked afresh for each test instance.
     */
    private final ShareBroker broker = new ShareBroker(api.url());

    @AfterEach
    void tearDown() { api.close(); }

    private ShareResponse mint() throws Exception {
        return broker.mintShare("lic-key", "srv1", PLAYER, "Alex", List.of("webcam", "screen")).get(5, TimeUnit.SECONDS);
    }

    @Test
    void mintSuccessParsesShareAndSendsKinds() throws Exception {
        api.route("/share", 200,
                "{\"code\":\"AB12CD\",\"viewerUrl\":\"https://view.example/AB12CD\",\"expiresAt\":\"2030-01-01T00:00:00Z\"}");
        ShareResponse resp = mint();

        assertNull(resp.error());
        assertEquals("AB12CD", resp.code());
        assertEquals("https://view.example/AB12CD", resp.viewerUrl());
        // 2030-01-01T00:00:00Z is 1,893,456,000 seconds since the epoch, which is
        // 1,893,456,000,000 ms.
        assertEquals(1_893_456_000_000L, resp.expiresAtEpochMillis());

        TestApi.Request req = api.requests("/share").getFirst();
        assertEquals("POST", req.method());
        assertEquals("Bearer lic-key", req.authorization());
        JsonObject body = req.json();
        assertEquals("srv1", body.get("serverId").getAsString());
        assertEquals(PLAYER.toString(), body.get("playerUuid").getAsString());
        assertEquals("Alex", body.get("playerName").getAsString());
        assertEquals("[\"webcam\",\"screen\"]", body.get("kinds").toString());
    }

    @Test
    void unparseableExpiryFallsBackToSixHoursFromNow() throws Exception {
        api.route("/share", 200, "{\"code\":\"X\",\"viewerUrl\":\"https://view.example/X\",\"expiresAt\":\"soon\"}");
        // The fallback expiry counts from the moment of the call, so before and after bracket it;
        // any time spent in the call widens the window.
        long before = System.currentTimeMillis();
        ShareResponse resp = mint();
        long after = System.currentTimeMillis();

        long sixHours = Duration.ofHours(6).toMillis();
        assertNull(resp.error());
        assertTrue(resp.expiresAtEpochMillis() >= before + sixHours && resp.expiresAtEpochMillis() <= after + sixHours);
    }

    @Test
    void httpErrorAndBadBodyBecomeErrorResponses() throws Exception {
        api.route("/share", 429, "{\"error\":\"slow down\"}");
        ShareResponse refused = mint();
        assertEquals("Share request failed: HTTP 429", refused.error());
        assertNull(refused.code());
        // A failed mint reports an expiry of 0, not a fallback time.
        assertEquals(0, refused.expiresAtEpochMillis());

        // A 200 reply without a code still has to become an error response.
        api.route("/share", 200, "{\"viewerUrl\":\"https://view.example/X\"}");
        ShareResponse malformed = mint();
        assertNotNull(malformed.error());
        assertNull(malformed.code());
    }

    @Test
    void revokeSendsDeleteForTheCodeAndSwallowsErrors() throws Exception {
        api.route("/share/AB12CD", 404, "{\"error\":\"unknown code\"}");
        // The 404 still completes with null; a failed revoke is not raised to the caller.
        assertNull(broker.revokeShare("lic-key", "AB12CD").get(5, TimeUnit.SECONDS));

        // The code travels in the path, not in a body.
        TestApi.Request req = api.requests("/share/AB12CD").getFirst();
        assertEquals("DELETE", req.method());
        assertEquals("Bearer lic-key", req.authorization());
    }
}
