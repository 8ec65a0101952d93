package com.dorlalix.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Client-side state for DorlaLix.
 * Tracks handshake, streaming, nearby players, viewers, and receiver state.
 */
public final class DorlaLixClientState {

    /** Handshake completion state. */
    public enum HandshakeState {
        /** Handshake C2S not yet sent. */
        NOT_SENT,
        /** Handshake C2S sent, waiting for S2C response. */
        PENDING,
        /** Handshake S2C received, server has responded. */
        RECEIVED,
        /** Handshake timed out (no response after timeout). */
        TIMEOUT
    }

    /** Timeout in ticks (~5 seconds at 20 TPS). */
    public static final int HANDSHAKE_TIMEOUT_TICKS = 100;

    // --- Handshake state ---
    private static HandshakeState handshakeState = HandshakeState.NOT_SENT;
    /**
     * Holds the game time the handshake was sent; only meaningful while the state is PENDING.
     */
    private static long handshakeSentTick = 0;

    // --- License & server metadata ---
    private static boolean licenseValid = false;
    private static String serverModVersion = null;

    // --- Outgoing streaming state ---
    private static boolean streaming = false;
    private static boolean cameraOn = false;
    private static boolean screenSharing = false;
    /** Camera start requested but LiveKit is still connecting. */
    private static volatile boolean pendingCameraStart = false;
    /** Screen share start requested but LiveKit is still connecting. */
    private static volatile boolean pendingScreenStart = false;
    /** ID of the local camera LiveKit track, if any. */
    private static String localCameraTrackId = null;
    /** ID of the local screen share LiveKit track, if any. */
    private static String localScreenTrackId = null;

    // --- LiveKit JWT ---
    private static String liveKitToken = null;
    private static String liveKitServerUrl = null;
    private static String liveKitRoomName = null;

    // --- Platform mismatch ---
    private static volatile boolean platformMismatch = false;
    private static volatile String jarPlatform = null;
    private static volatile String runtimePlatform = null;

    // --- Incoming state ---
    /** Names of players currently receiving this player's broadcast. */
    private static List<String> currentViewers = List.of();

    // --- Visible streamers (local aggregate state) ---
    private static final Map<UUID, VisibleStreamer> visibleStreamers = new ConcurrentHashMap<>();

    public record VisibleStreamer(UUID uuid, String name, List<String> trackTypes) {}

    public record StreamEntry(String playerName, String trackType, UUID streamerUuid) {}

    // -----------------------------------------------------------------------
    // Web sharing state
    // -----------------------------------------------------------------------

    /** Whether the server allows web sharing. */
    private static boolean serverAllowsWebSharing = false;
    /** Whether this player currently has an active web share. */
    private static boolean webSharingActive = false;
    /** The active web share code (null if no active share). */
    private static String activeShareCode = null;
    /** The viewer URL for the active web share. */
    private static String activeShareUrl = null;
    /** Expiry timestamp (epoch millis) of the active web share. */
    private static long activeShareExpiresAt = 0;
    /** Number of active web viewers for this player's share. */
    private static int webViewerCount = 0;

    private DorlaLixClientState() {}

    // --- Handshake ---
    public static HandshakeState getHandshakeState() { return handshakeState; }
    public static void setHandshakeState(HandshakeState state) { handshakeState = state; }
    public static void setHandshakeSent(long currentTick) {
        handshakeState = HandshakeState.PENDING;
        handshakeSentTick = currentTick;
    }
    public static long getHandshakeSentTick() { return handshakeSentTick; }
    /**
     * Returns true if the handshake has timed out.
     * Checks whether more than {@link #HANDSHAKE_TIMEOUT_TICKS} have elapsed
     * since the handshake was sent without a response.
     */
    public static boolean checkHandshakeTimeout(long currentTick) {
        // Fires at most once per send: the state moves to TIMEOUT, so later ticks return false.
        // Example: sent at 1000, it fires at tick 1101.
        if (handshakeState == HandshakeState.PENDING
                && (currentTick - handshakeSentTick) > HANDSHAKE_TIMEOUT_TICKS) {
            handshakeState = HandshakeState.TIMEOUT;
            return true;
        }
        return false;
    }

    // --- Platform mismatch ---
    public static void markPlatformMismatch(String jar, String runtime) {
        platformMismatch = true; jarPlatform = jar; runtimePlatform = runtime;
    }
    public static boolean isPlatformMismatched() { return platformMismatch; }
    public static String getJarPlatform() { return jarPlatform; }
    public static String getRuntimePlatform() { return runtimePlatform; }

    // --- License & server info ---
    public static boolean isLicenseValid() { return licenseValid; }
    public static void setLicenseValid(boolean valid) { licenseValid = valid; }
    public static String getServerModVersion() { return serverModVersion; }
    public static void setServerModVersion(String version) { serverModVersion = version; }

    // --- Streaming broadcast ---
    public static boolean isStreaming() { return streaming; }
    public static void setStreaming(boolean value) { streaming = value; }
    public static boolean isCameraOn() { return cameraOn; }
    /** Sets camera state and auto-syncs streaming flag. */
    public static void setCameraOn(boolean value) { cameraOn = value; streaming = cameraOn || screenSharing; }
    public static boolean isScreenSharing() { return screenSharing; }
    /** Sets screen-share state and auto-syncs streaming flag. */
    public static void setScreenSharing(boolean value) { screenSharing = value; streaming = cameraOn || screenSharing; }

    public static boolean isPendingCameraStart() { return pendingCameraStart; }
    public static void setPendingCameraStart(boolean value) { pendingCameraStart = value; }

    public static boolean isPendingScreenStart() { return pendingScreenStart; }
    public static void setPendingScreenStart(boolean value) { pendingScreenStart = value; }

    public static String getLocalCameraTrackId() { return localCameraTrackId; }
    public static void setLocalCameraTrackId(String id) { localCameraTrackId = id; }

    public static String getLocalScreenTrackId() { return localScreenTrackId; }
    public static void setLocalScreenTrackId(String id) { localScreenTrackId = id; }

    /** Returns the active track ID. Prefers camera, falls back to screen. */
    public static String getLocalTrackId() {
        // Returns null when neither track exists.
        return localCameraTrackId != null ? localCameraTrackId : localScreenTrackId;
    }


    // --- LiveKit JWT ---
    public static String getLiveKitToken() { return liveKitToken; }
    public static void setLiveKitToken(String token) { liveKitToken = token; }
    public static String getLiveKitServerUrl() { return liveKitServerUrl; }
    public static void setLiveKitServerUrl(String url) { liveKitServerUrl = url; }
    public static String getLiveKitRoomName() { return liveKitRoomName; }
    public static void setLiveKitRoomName(String room) { liveKitRoomName = room; }

    // --- Visible streamers (for nearby streams menu) ---
    public static void addVisibleStreamer(UUID uuid, String name, List<String> trackTypes) {
        visibleStreamers.put(uuid, new VisibleStreamer(uuid, name, trackTypes));
    }
    public static void removeVisibleStreamer(UUID uuid) { visibleStreamers.remove(uuid); }
    /**
     * A live view backed by the concurrent map; it reflects later changes and does not throw on
     * concurrent modification.
     */
    public static Collection<VisibleStreamer> getVisibleStreamers() { return visibleStreamers.values(); }
    public static int getVisibleStreamerCount() { return visibleStreamers.size(); }

    /** Returns list of nearby players who are sharing their screen. */
    public static List<StreamEntry> getNearbyScreenShares() {
        List<StreamEntry> entries = new ArrayList<>();
        // Include local player if sharing screen
        if (screenSharing) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                // The local player is listed first and only while screen sharing; its UUID lets
                // callers tell self from remote entries.
                entries.add(new StreamEntry(mc.player.getGameProfile().name(), "screen", mc.player.getUUID()));
            }
        }
        for (VisibleStreamer streamer : visibleStreamers.values()) {
            for (String trackType : streamer.trackTypes()) {
                // A streamer listing "screen" more than once yields duplicate entries.
                if ("screen".equals(trackType)) {
                    entries.add(new StreamEntry(streamer.name(), trackType, streamer.uuid()));
                }
            }
        }
        return entries;
    }

    // --- Viewer names ---
    public static List<String> getViewerNames() { return currentViewers; }
    /**
     * List.copyOf rejects a null list or null names with NullPointerException.
     */
    public static void setViewerNames(List<String> names) { currentViewers = List.copyOf(names); }
    public static int getViewerCount() { return currentViewers.size(); }

    // -----------------------------------------------------------------------
    // Web sharing accessors
    // -----------------------------------------------------------------------

    public static boolean isServerAllowsWebSharing() { return serverAllowsWebSharing; }
    public static void setServerAllowsWebSharing(boolean allow) { serverAllowsWebSharing = allow; }
    public static boolean isWebSharingActive() { return webSharingActive; }
    public static void setWebSharingActive(boolean active) { webSharingActive = active; }
    public static String getActiveShareCode() { return activeShareCode; }
    public static void setActiveShareCode(String code) { activeShareCode = code; }
    public static String getActiveShareUrl() { return activeShareUrl; }
    public static void setActiveShareUrl(String url) { activeShareUrl = url; }
    public static long getActiveShareExpiresAt() { return activeShareExpiresAt; }
    public static void setActiveShareExpiresAt(long epochMillis) { activeShareExpiresAt = epochMillis; }
    public static int getWebViewerCount() { return webViewerCount; }
    public static void setWebViewerCount(int n) { webViewerCount = n; }

    /** Clears the active web share state after stop or expiry. */
    public static void clearActiveShare() {
        webSharingActive = false;
        activeShareCode = null;
        activeShareUrl = null;
        activeShareExpiresAt = 0;
        webViewerCount = 0;
    }

    // --- Revocation / full reset ---
    /**
     * Revokes streaming: clears license, streaming, track, LiveKit, viewer and
     * visible-streamer state.
     */
    public static void revokeStreaming() {
        licenseValid = false;
        streaming = false;
        cameraOn = false;
        screenSharing = false;
        pendingCameraStart = false;
        pendingScreenStart = false;
        localCameraTrackId = null;
        localScreenTrackId = null;
        liveKitToken = null;
        liveKitServerUrl = null;
        liveKitRoomName = null;
        currentViewers = List.of();
        visibleStreamers.clear();
    }

    /** Full reset for disconnect/reconnect. */
    public static void reset() {
        handshakeState = HandshakeState.NOT_SENT;
        handshakeSentTick = 0;
        licenseValid = false;
        serverModVersion = null;
        streaming = false;
        cameraOn = false;
        screenSharing = false;
        pendingCameraStart = false;
        pendingScreenStart = false;
        localCameraTrackId = null;
        localScreenTrackId = null;
        liveKitToken = null;
        liveKitServerUrl = null;
        liveKitRoomName = null;
        currentViewers = List.of();
        visibleStreamers.clear();
        serverAllowsWebSharing = false;
        // Clears web share fields through the same path used on stop or expiry, so both stay
        // consistent.
        clearActiveShare();
    }

    /** Returns the list of active track type identifiers ("camera", "screen"). */
    public static List<String> getActiveTrackTypes() {
        // Returns a new mutable list on each call, camera first; it is empty when nothing is
        // active.
        List<String> types = new ArrayList<>();
        if (cameraOn) types.add("camera");
        if (screenSharing) types.add("screen");
        return types;
    }
}
