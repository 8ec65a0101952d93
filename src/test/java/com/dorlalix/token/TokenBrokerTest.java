package com.dorlalix.token;

import com.dorlalix.testutil.TestApi;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class TokenBrokerTest {

    private static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-00000000abcd");

    private final TestApi api = TestApi.start();

    @AfterEach
    void tearDown() { api.close(); }

    private TokenBroker.TokenResponse request() throws Exception {
        return new TokenBroker(api.url()).requestToken("lic-key", "srv1", PLAYER, "Steve").get(5, TimeUnit.SECONDS);
    }

    @Test
    void successReturnsTokenAndSendsAuthorisedRequest() throws Exception {
        api.route("/token", 200, "{\"token\":\"jwt-abc\",\"serverUrl\":\"wss://media.example\",\"expiresIn\":3600}");
        TokenBroker.TokenResponse resp = request();

        // The error is passed as the message, so a failure shows what the broker reported.
        assertFalse(resp.hasError(), resp.error());
        assertEquals("jwt-abc", resp.token());
        assertEquals("wss://media.example", resp.serverUrl());
        assertEquals(3600, resp.expiresIn());
        // The room name is "dorlalix-" plus the server id, so srv1 gives dorlalix-srv1; it is also
        // sent in the body.
        assertEquals("dorlalix-srv1", resp.roomName());

        TestApi.Request req = api.requests("/token").getFirst();
        assertEquals("POST", req.method());
        assertEquals("Bearer lic-key", req.authorization());
        JsonObject body = req.json();
        assertEquals("srv1", body.get("serverId").getAsString());
        assertEquals(PLAYER.toString(), body.get("playerUuid").getAsString());
        assertEquals("Steve", body.get("playerName").getAsString());
        assertEquals("dorlalix-srv1", body.get("roomName").getAsString());
    }

    @Test
    void httpErrorBecomesErrorResponse() throws Exception {
        // The error text in the reply body is not used; the message carries only the HTTP status.
        api.route("/token", 402, "{\"error\":\"Trial credit exhausted\"}");
        TokenBroker.TokenResponse resp = request();
        assertTrue(resp.hasError());
        assertEquals("Token request failed: HTTP 402", resp.error());
        assertNull(resp.token());
    }

    @Test
    void successBodyWithoutTokenBecomesErrorResponse() throws Exception {
        // A 200 reply without a token still counts as an error.
        api.route("/token", 200, "{\"serverUrl\":\"wss://media.example\",\"expiresIn\":3600}");
        TokenBroker.TokenResponse resp = request();
        assertTrue(resp.hasError());
        assertNull(resp.token());
    }
}
