/*
 * Fetches a player token from a backend over HTTP and returns it as a future TokenResponse rather
 * than throwing. requestToken posts the server and player details with the license key as a bearer
 * token, then maps the reply. HTTP error statuses, malformed bodies and transport failures all
 * become a record whose error field is set, which hasError reports. The HttpClient and its daemon
 * thread pool are built once per instance and reused by every request.
 */
package com.dorlalix.token;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

/**
 * Communicates with the backend API to mint tokens.
 * All HTTP calls are async and return CompletableFuture.
 */
public class TokenBroker {

    private final String apiBaseUrl;
    private final HttpClient httpClient;
    private final Gson gson = new GsonBuilder().create();

    public record TokenResponse(
            String token,
            String serverUrl,
            String roomName,
            int expiresIn,
            String error) {

        /**
         * True only for records built on a failure path; success records are built with a null
         * error.
         */
        public boolean hasError() {
            return error != null;
        }
    }

    public TokenBroker(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        // Connecting may take 10 seconds, and each request gets 30. Daemon threads keep pending
        // calls from blocking JVM exit.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .executor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "DorlaLix-HTTP");
                    t.setDaemon(true);
                    return t;
                }))
                .build();
    }

    /**
     * Requests a token for a player asynchronously.
     */
    public CompletableFuture<TokenResponse> requestToken(
            String licenseKey, String serverId, UUID playerUuid, String playerName) {

        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("playerUuid", playerUuid.toString());
        body.addProperty("playerName", playerName);
        // The room name is derived from the server id, e.g. "abc" gives "dorlalix-abc". The
        // response below rebuilds the same value locally instead of reading it from the reply.
        body.addProperty("roomName", "dorlalix-" + serverId);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/token"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + licenseKey)
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // A status of 400 or above is a failure: token, URL and room are null and
                    // expiresIn is 0.
                    if (response.statusCode() >= 400) {
                        DorlaLix.LOGGER.error("Token API error {}: {}",
                                response.statusCode(), response.body());
                        return new TokenResponse(null, null, null, 0,
                                "Token request failed: HTTP " + response.statusCode());
                    }

                    // The body must be a JSON object holding token, serverUrl and an integer
                    // expiresIn. A missing or mistyped field throws, and the stage below maps that
                    // to an error record.
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    return new TokenResponse(
                            json.get("token").getAsString(),
                            json.get("serverUrl").getAsString(),
                            "dorlalix-" + serverId,
                            json.get("expiresIn").getAsInt(),
                            null);
                })
                .exceptionally(e -> {
                    // Reached for connection errors, timeouts and exceptions thrown while mapping
                    // the reply, since exceptionally sees failures from every earlier stage.
                    DorlaLix.LOGGER.error("Token request failed: {}", e.getMessage());
                    return new TokenResponse(null, null, null, 0, e.getMessage());
                });
    }
}
