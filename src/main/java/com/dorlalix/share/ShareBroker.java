/*
 * Mints and revokes share codes by calling a backend over HTTP, and returns futures that complete
 * on the client's own daemon threads. mintShare posts a JSON body and maps the reply into a
 * ShareResponse. It turns HTTP errors, parse failures and transport failures into a record whose
 * error field is set. revokeShare sends a DELETE and only logs problems. Both methods share one
 * HttpClient and send the license key as a bearer token.
 */
package com.dorlalix.share;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

/**
 * Client for the backend share-mint API. Async HTTP via the JDK
 * {@link HttpClient}; failures are returned in the response record
 * instead of being thrown.
 */
public class ShareBroker {

    private final String apiBaseUrl;
    private final HttpClient httpClient;
    private final Gson gson = new GsonBuilder().create();

    public ShareBroker(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        // Connections get 10 seconds to open, and each request adds its own 30-second timeout.
        // Worker threads are daemons, so pending calls do not keep the JVM alive at shutdown.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .executor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "DorlaLix-Share");
                    t.setDaemon(true);
                    return t;
                }))
                .build();
    }

    public CompletableFuture<ShareResponse> mintShare(
            String licenseKey, String serverId, UUID playerUuid, String playerName, List<String> kinds) {

        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("playerUuid", playerUuid.toString());
        body.addProperty("playerName", playerName);
        JsonArray kindsArr = new JsonArray();
        // Each kind becomes one array element in list order; an empty list sends an empty array
        // rather than leaving the field out.
        for (String k : kinds) kindsArr.add(k);
        body.add("kinds", kindsArr);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/share"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + licenseKey)
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Any status of 400 or above counts as failure: the body is logged but not
                    // parsed, and the expiry is left as 0.
                    if (response.statusCode() >= 400) {
                        DorlaLix.LOGGER.error(
                                "Share API error {}: {}",
                                response.statusCode(), response.body());
                        return new ShareResponse(null, null, 0, "Share request failed: HTTP " + response.statusCode());
                    }
                    // A success body must be a JSON object with code, viewerUrl and expiresAt. A
                    // missing field or a non-object body throws here, and the exceptionally stage
                    // below turns that into an error record.
                    JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                    return new ShareResponse(
                            obj.get("code").getAsString(),
                            obj.get("viewerUrl").getAsString(),
                            parseExpiresAt(obj.get("expiresAt").getAsString()),
                            null);
                })
                .exceptionally(e -> {
                    // Covers both transport failures and exceptions thrown while mapping the
                    // response above.
                    DorlaLix.LOGGER.error("Share request failed: {}", e.getMessage());
                    return new ShareResponse(null, null, 0, e.getMessage());
                });
    }

    /**
     * Revokes a live share code. Any error is logged but not surfaced
     * to the caller.
     */
    public CompletableFuture<Void> revokeShare(String licenseKey, String code) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/share/" + code))
                .header("Authorization", "Bearer " + licenseKey)
                .timeout(Duration.ofSeconds(30))
                .DELETE()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenAccept(response -> {
                    if (response.statusCode() >= 400) {
                        DorlaLix.LOGGER.warn(
                                "Share revoke API returned HTTP {} for code {}",
                                response.statusCode(), code);
                    }
                })
                .exceptionally(e -> {
                    DorlaLix.LOGGER.error("Share revoke failed: {}", e.getMessage());
                    return null;
                });
    }

    /**
     * Converts an ISO-8601 instant to epoch milliseconds. An unparsable value falls back to six
     * hours from now; for example, at clock 1,000,000 ms it returns 1,000,000 + 21,600,000 =
     * 22,600,000.
     */
    private static long parseExpiresAt(String iso) {
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (DateTimeParseException e) {
            return System.currentTimeMillis() + Duration.ofHours(6).toMillis();
        }
    }
}
