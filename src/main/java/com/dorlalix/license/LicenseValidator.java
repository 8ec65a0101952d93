/*
 * Wraps the license backend's HTTP API: each public method builds a JSON body or query string,
 * sends it asynchronously through one shared HttpClient, and maps the reply into a response
 * record. POST calls go through executePost, which adds a bearer token when one is given and turns
 * any status of 400 or above into an exception carrying the backend's "error" text when available.
 * checkForUpdates uses its own GET request with a shorter timeout and no token. Every result is a
 * CompletableFuture, so failures surface as exceptional completion rather than thrown exceptions
 * at the call site.
 */
package com.dorlalix.license;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;
import com.dorlalix.DorlaLixConstants;
import com.dorlalix.session.SessionEvent;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

/**
 * HTTP client for DorlaLix license API.
 * All methods return CompletableFuture — no HTTP calls on server thread.
 */
public class LicenseValidator {

    private final String apiBaseUrl;
    private final HttpClient httpClient;
    /**
     * Used only to serialise request bodies; replies are parsed with JsonParser.
     */
    private final Gson gson = new GsonBuilder().create();

    public LicenseValidator(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        // The 10-second limit covers connecting only; per-request timeouts are set on each
        // request. Threads are daemons so they do not keep the JVM alive, and the cached pool
        // creates threads as concurrent requests need them.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .executor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "DorlaLix-HTTP");
                    t.setDaemon(true);
                    return t;
                }))
                .build();
    }

    // Response DTOs
    public record TrialResponse(String licenseKey, double credit, boolean expiresWhenExhausted) {}
    public record ActivateResponse(String licenseKey, String expiresAt) {}
    /**
     * The string fields are null when the backend omits them or sends JSON null; updateRequired is
     * false in that case.
     */
    public record ValidateResponse(boolean valid, String state, String expiresAt, String graceEnds,
                                    boolean updateRequired, String minVersion, String latestVersion, String releaseUrl) {}
    /**
     * Built with the same optional-field rules as ValidateResponse.
     */
    public record CheckResponse(String latestVersion, String releaseUrl, String minVersion, boolean updateRequired) {}

    /**
     * Provision a new trial license.
     */
    public CompletableFuture<TrialResponse> provisionTrial(String serverId, String serverName, String modVersion) {
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("serverName", serverName);
        body.addProperty("minecraftVersion", DorlaLixConstants.MINECRAFT_VERSION);
        body.addProperty("modVersion", modVersion);
        body.addProperty("loader", "fabric");

        return executePost("/trial", body, null)
                .thenApply(json -> {
                    // These fields are required: if one is missing, get returns null, the call
                    // throws NullPointerException, and the future completes exceptionally.
                    JsonObject obj = json.getAsJsonObject();
                    return new TrialResponse(
                            obj.get("licenseKey").getAsString(),
                            obj.get("credit").getAsDouble(),
                            obj.get("expiresWhenExhausted").getAsBoolean()
                    );
                });
    }

    /**
     * Activate a license with an activation code.
     */
    public CompletableFuture<ActivateResponse> activate(String activationCode, String serverId) {
        JsonObject body = new JsonObject();
        body.addProperty("activationCode", activationCode);
        body.addProperty("serverId", serverId);

        // Trial and activation requests send no token, since no license key exists yet.
        return executePost("/activate", body, null)
                .thenApply(json -> {
                    JsonObject obj = json.getAsJsonObject();
                    return new ActivateResponse(
                            obj.get("licenseKey").getAsString(),
                            obj.get("expiresAt").getAsString()
                    );
                });
    }

    /**
     * Validate the license and report stats.
     */
    public CompletableFuture<ValidateResponse> validate(String licenseKey, String serverId,
                                                         String modVersion, int activeStreamers, int totalPlayers) {
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("modVersion", modVersion);
        body.addProperty("minecraftVersion", DorlaLixConstants.MINECRAFT_VERSION);
        body.addProperty("loader", "fabric");
        body.addProperty("activeStreamers", activeStreamers);
        body.addProperty("totalPlayers", totalPlayers);

        // The license key travels as the bearer token, not in the body.
        return executePost("/validate", body, licenseKey)
                .thenApply(json -> {
                    // valid and state are required and fail the future if absent; the remaining
                    // fields use the has-and-not-null checks below.
                    JsonObject obj = json.getAsJsonObject();
                    return new ValidateResponse(
                            obj.get("valid").getAsBoolean(),
                            obj.get("state").getAsString(),
                            obj.has("expiresAt") && !obj.get("expiresAt").isJsonNull()
                                    ? obj.get("expiresAt").getAsString() : null,
                            obj.has("graceEnds") && !obj.get("graceEnds").isJsonNull()
                                    ? obj.get("graceEnds").getAsString() : null,
                            obj.has("updateRequired") && !obj.get("updateRequired").isJsonNull()
                                    && obj.get("updateRequired").getAsBoolean(),
                            obj.has("minVersion") && !obj.get("minVersion").isJsonNull()
                                    ? obj.get("minVersion").getAsString() : null,
                            obj.has("latestVersion") && !obj.get("latestVersion").isJsonNull()
                                    ? obj.get("latestVersion").getAsString() : null,
                            obj.has("releaseUrl") && !obj.get("releaseUrl").isJsonNull()
                                    ? obj.get("releaseUrl").getAsString() : null
                    );
                });
    }

    /**
     * Lightweight version check — no auth required.
     */
    public CompletableFuture<CheckResponse> checkForUpdates(String modVersion, String minecraftVersion) {
        // URLEncoder uses form encoding, so a space becomes "+".
        String query = "?modVersion=" + URLEncoder.encode(modVersion, StandardCharsets.UTF_8)
                + "&minecraftVersion=" + URLEncoder.encode(minecraftVersion, StandardCharsets.UTF_8)
                + "&loader=" + URLEncoder.encode(DorlaLixConstants.LOADER_NAME, StandardCharsets.UTF_8);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/check" + query))
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Unlike executePost, the error body is not read; the message carries only the
                    // status code.
                    if (response.statusCode() >= 400) {
                        throw new RuntimeException("Update check failed: HTTP " + response.statusCode());
                    }
                    // A body that is not a JSON object makes getAsJsonObject throw and the future
                    // complete exceptionally.
                    JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                    return new CheckResponse(
                            obj.has("latestVersion") && !obj.get("latestVersion").isJsonNull()
                                    ? obj.get("latestVersion").getAsString() : null,
                            obj.has("releaseUrl") && !obj.get("releaseUrl").isJsonNull()
                                    ? obj.get("releaseUrl").getAsString() : null,
                            obj.has("minVersion") && !obj.get("minVersion").isJsonNull()
                                    ? obj.get("minVersion").getAsString() : null,
                            obj.has("updateRequired") && !obj.get("updateRequired").isJsonNull()
                                    && obj.get("updateRequired").getAsBoolean()
                    );
                });
    }

    /**
     * Report session events to the backend.
     * @return list of acknowledged (synced) event IDs
     */
    public CompletableFuture<List<String>> reportSessions(String licenseKey, List<SessionEvent> events) {
        JsonArray arr = new JsonArray();
        for (SessionEvent ev : events) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", ev.id());
            obj.addProperty("ts", ev.ts());
            // The event type is sent by its wireName, not its enum name.
            obj.addProperty("type", ev.type().wireName);
            obj.addProperty("playerUuid", ev.playerUuid());
            // playerName is optional and left out when null.
            if (ev.playerName() != null) obj.addProperty("playerName", ev.playerName());
            // kinds is left out entirely when null or empty, not sent as an empty array.
            if (ev.kinds() != null && !ev.kinds().isEmpty()) {
                JsonArray kinds = new JsonArray();
                for (String k : ev.kinds()) kinds.add(k);
                obj.add("kinds", kinds);
            }
            arr.add(obj);
        }

        JsonObject body = new JsonObject();
        body.add("events", arr);

        return executePost("/sessions/report", body, licenseKey)
                .thenApply(json -> {
                    // When the reply holds a synced array, only its primitive entries count as
                    // acknowledged, so an empty array means no events were acknowledged.
                    List<String> synced = new ArrayList<>();
                    try {
                        JsonObject resp = json.getAsJsonObject();
                        JsonElement syncedEl = resp.get("synced");
                        if (syncedEl != null && syncedEl.isJsonArray()) {
                            for (JsonElement el : syncedEl.getAsJsonArray()) {
                                // Non-primitive entries such as nested objects are skipped.
                                if (el != null && el.isJsonPrimitive()) synced.add(el.getAsString());
                            }
                            return synced;
                        }
                    } catch (Exception ignored) {}
                    // Backend doesn't report explicit acks — assume all delivered on success
                    for (SessionEvent ev : events) synced.add(ev.id());
                    // Reached when the reply is not an object or has no synced array; every event
                    // that was sent is then reported as acknowledged.
                    return synced;
                });
    }

    /**
     * Execute a POST request. Returns the parsed JSON response.
     */
    private CompletableFuture<JsonElement> executePost(String path, JsonObject body, String bearerToken) {
        // The 30-second timeout covers the whole request, not just connecting.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + path))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)));

        // A null token sends the request without an Authorization header.
        if (bearerToken != null) {
            builder.header("Authorization", "Bearer " + bearerToken);
        }

        return httpClient.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Any 4xx or 5xx status fails the future; the message is the body's "error"
                    // value when the body parses as a JSON object with that key, else for example
                    // "License API error 503".
                    if (response.statusCode() >= 400) {
                        DorlaLix.LOGGER.error("License API error {}: {}", response.statusCode(), response.body());
                        // Try to extract error message from response body
                        String message = "License API error " + response.statusCode();
                        try {
                            JsonObject errObj = JsonParser.parseString(response.body()).getAsJsonObject();
                            if (errObj.has("error")) {
                                message = errObj.get("error").getAsString();
                            }
                        } catch (Exception ignored) {}
                        throw new RuntimeException(message);
                    }
                    // Any JSON value may be returned; callers that expect an object fail in their
                    // own getAsJsonObject call.
                    return JsonParser.parseString(response.body());
                });
    }
}
