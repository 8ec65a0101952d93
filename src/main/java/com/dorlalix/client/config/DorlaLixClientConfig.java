/*
 * Keeps the client settings in static fields that start at built-in defaults, fills them from a
 * pretty-printed JSON file in the Fabric config directory in load(), and rewrites the whole file
 * in save(), which every setter calls right after assigning. load() only overwrites fields whose
 * keys are present, so a missing file or key keeps the default. Any parse or type error stops the
 * rest of the load with a warning and keeps the values already applied. save() writes every field,
 * but leaves out null update-cache values, and writes the displayDefaults object only once custom
 * defaults exist.
 */
package com.dorlalix.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.client.DorlaLixClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side configuration for DorlaLix.
 * Persisted to JSON at {@code config/dorlalix-client.json}.
 */
public final class DorlaLixClientConfig {

    /**
     * Stored by name(), and read back with valueOf, so a renamed constant makes older files fall
     * back to the current value.
     */
    public enum WebcamSide { LEFT, RIGHT }
    /**
     * HIDDEN makes both self-view getters return 0.
     */
    public enum SelfViewSize { SMALL, MEDIUM, HIDDEN }
    /** Where the webcam billboard sits relative to its player. */
    public enum WebcamPosition { ABOVE, LEFT, RIGHT, CENTER }

    /**
     * Pretty printing only changes the file layout; load() parses either form.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved during class initialization, so FabricLoader must be available before any member of
     * this class is touched.
     */
    private static final Path CONFIG_PATH =
        FabricLoader.getInstance().getConfigDir().resolve("dorlalix-client.json");

    /**
     * No range check is made here or in the setter; whatever value is set is stored and saved.
     */
    private static int proximityRange = 64;
    private static WebcamSide webcamSide = WebcamSide.RIGHT;
    private static SelfViewSize selfViewSize = SelfViewSize.MEDIUM;
    private static boolean showFpsOverlay = false;
    private static boolean privacyAcknowledged = false;
    private static WebcamPosition webcamPosition = WebcamPosition.ABOVE;

    // Update checker persisted state.
    private static boolean notifyOnJoin = true;
    /**
     * A boxed Long, so null can mean that no check is recorded; save() leaves out the key while it
     * is null.
     */
    private static Long lastUpdateCheckAt = null;
    private static String cachedLatestVersion = null;
    private static String cachedReleaseUrl = null;

    // Default display/webcam settings
    private static int defaultDisplayWidth = 5;
    private static int defaultDisplayHeight = 3;
    private static float defaultBrightness = 1.0f;
    private static float defaultOpacity = 1.0f;
    private static int defaultRotation = 0;
    private static int defaultPitch = 0;
    private static int defaultProjectionDistance = 1;
    private static int defaultHorizontalOffset = 0;
    private static String defaultAudioMode = "POSITIONAL";
    private static int defaultAppearance = 0;
    private static boolean defaultAutoConnect = true;
    /**
     * Set to true by load() when a displayDefaults object is present, or by saveDisplayDefaults();
     * nothing shown here sets it back to false, and it decides whether save() writes the block.
     */
    private static boolean hasCustomDisplayDefaults = false;

    private DorlaLixClientConfig() {}

    public static void load() {
        // A missing file is not an error: the method returns quietly and every field keeps its
        // default.
        if (!Files.exists(CONFIG_PATH)) return;
        try {
            String json = Files.readString(CONFIG_PATH);
            // getAsJsonObject throws when the root is not an object, and the catch below turns
            // that into a warning.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            if (obj.has("proximityRange")) proximityRange = obj.get("proximityRange").getAsInt();
            if (obj.has("webcamSide")) {
                // valueOf is case-sensitive; an unknown name throws IllegalArgumentException,
                // which is swallowed so only this field keeps its old value and loading goes on.
                try { webcamSide = WebcamSide.valueOf(obj.get("webcamSide").getAsString()); }
                catch (IllegalArgumentException ignored) {}
            }
            if (obj.has("selfViewSize")) {
                try { selfViewSize = SelfViewSize.valueOf(obj.get("selfViewSize").getAsString()); }
                catch (IllegalArgumentException ignored) {}
            }
            if (obj.has("showFpsOverlay")) showFpsOverlay = obj.get("showFpsOverlay").getAsBoolean();
            if (obj.has("privacyAcknowledged")) privacyAcknowledged = obj.get("privacyAcknowledged").getAsBoolean();
            if (obj.has("webcamPosition")) {
                try { webcamPosition = WebcamPosition.valueOf(obj.get("webcamPosition").getAsString()); }
                catch (IllegalArgumentException ignored) {}
            }
            if (obj.has("notifyOnJoin")) notifyOnJoin = obj.get("notifyOnJoin").getAsBoolean();
            // The isJsonNull check matters because getAsLong on a JSON null would throw and abort
            // the rest of the load.
            if (obj.has("lastUpdateCheckAt") && !obj.get("lastUpdateCheckAt").isJsonNull()) {
                lastUpdateCheckAt = obj.get("lastUpdateCheckAt").getAsLong();
            }
            if (obj.has("cachedLatestVersion") && !obj.get("cachedLatestVersion").isJsonNull()) {
                cachedLatestVersion = obj.get("cachedLatestVersion").getAsString();
            }
            if (obj.has("cachedReleaseUrl") && !obj.get("cachedReleaseUrl").isJsonNull()) {
                cachedReleaseUrl = obj.get("cachedReleaseUrl").getAsString();
            }
            // Only the presence of the key counts, so even an empty object marks the defaults as
            // custom, and the next save writes all eleven fields with the built-in values filled
            // in.
            if (obj.has("displayDefaults")) {
                JsonObject dd = obj.getAsJsonObject("displayDefaults");
                hasCustomDisplayDefaults = true;
                if (dd.has("width")) defaultDisplayWidth = dd.get("width").getAsInt();
                if (dd.has("height")) defaultDisplayHeight = dd.get("height").getAsInt();
                if (dd.has("brightness")) defaultBrightness = dd.get("brightness").getAsFloat();
                if (dd.has("opacity")) defaultOpacity = dd.get("opacity").getAsFloat();
                if (dd.has("rotation")) defaultRotation = dd.get("rotation").getAsInt();
                if (dd.has("pitch")) defaultPitch = dd.get("pitch").getAsInt();
                if (dd.has("projectionDistance")) defaultProjectionDistance = dd.get("projectionDistance").getAsInt();
                if (dd.has("horizontalOffset")) defaultHorizontalOffset = dd.get("horizontalOffset").getAsInt();
                // The audio mode string is stored as-is, with no check against any set of known
                // modes.
                if (dd.has("audioMode")) defaultAudioMode = dd.get("audioMode").getAsString();
                if (dd.has("appearance")) defaultAppearance = dd.get("appearance").getAsInt();
                if (dd.has("autoConnect")) defaultAutoConnect = dd.get("autoConnect").getAsBoolean();
            }
            DorlaLixClient.LOGGER.info("Loaded config from {}", CONFIG_PATH);
        } catch (Exception e) {
            // Fields assigned before the failing key keep their loaded values, while the rest stay
            // at what they held before the call.
            DorlaLixClient.LOGGER.warn("Failed to load config, using defaults: {}", e.getMessage());
        }
    }

    /**
     * Builds a fresh object and replaces the whole file, so keys that this method does not write
     * are dropped. Only IOException is caught; the enum fields must be non-null because name() is
     * called on them.
     */
    public static void save() {
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("proximityRange", proximityRange);
            obj.addProperty("webcamSide", webcamSide.name());
            obj.addProperty("selfViewSize", selfViewSize.name());
            obj.addProperty("showFpsOverlay", showFpsOverlay);
            obj.addProperty("privacyAcknowledged", privacyAcknowledged);
            obj.addProperty("webcamPosition", webcamPosition.name());
            obj.addProperty("notifyOnJoin", notifyOnJoin);
            if (lastUpdateCheckAt != null) obj.addProperty("lastUpdateCheckAt", lastUpdateCheckAt);
            if (cachedLatestVersion != null) obj.addProperty("cachedLatestVersion", cachedLatestVersion);
            if (cachedReleaseUrl != null) obj.addProperty("cachedReleaseUrl", cachedReleaseUrl);
            if (hasCustomDisplayDefaults) {
                JsonObject dd = new JsonObject();
                dd.addProperty("width", defaultDisplayWidth);
                dd.addProperty("height", defaultDisplayHeight);
                dd.addProperty("brightness", defaultBrightness);
                dd.addProperty("opacity", defaultOpacity);
                dd.addProperty("rotation", defaultRotation);
                dd.addProperty("pitch", defaultPitch);
                dd.addProperty("projectionDistance", defaultProjectionDistance);
                dd.addProperty("horizontalOffset", defaultHorizontalOffset);
                dd.addProperty("audioMode", defaultAudioMode);
                dd.addProperty("appearance", defaultAppearance);
                dd.addProperty("autoConnect", defaultAutoConnect);
                obj.add("displayDefaults", dd);
            }
            // Files.writeString creates the file or truncates an existing one before writing.
            Files.writeString(CONFIG_PATH, GSON.toJson(obj));
        } catch (IOException e) {
            DorlaLixClient.LOGGER.warn("Failed to save config: {}", e.getMessage());
        }
    }

    public static int getProximityRange() { return proximityRange; }
    /**
     * Each setter saves on the calling thread, so every change costs one file write.
     */
    public static void setProximityRange(int range) { proximityRange = range; save(); }

    public static WebcamSide getWebcamSide() { return webcamSide; }
    public static void setWebcamSide(WebcamSide side) { webcamSide = side; save(); }

    public static SelfViewSize getSelfViewSize() { return selfViewSize; }
    public static void setSelfViewSize(SelfViewSize size) { selfViewSize = size; save(); }

    public static WebcamPosition getWebcamPosition() { return webcamPosition; }
    public static void setWebcamPosition(WebcamPosition pos) { webcamPosition = pos; save(); }

    public static boolean isShowFpsOverlay() { return showFpsOverlay; }
    public static void setShowFpsOverlay(boolean show) { showFpsOverlay = show; save(); }

    public static boolean isNotifyOnJoin() { return notifyOnJoin; }
    public static void setNotifyOnJoin(boolean v) { notifyOnJoin = v; save(); }

    public static Long getLastUpdateCheckAt() { return lastUpdateCheckAt; }
    public static String getCachedLatestVersion() { return cachedLatestVersion; }
    public static String getCachedReleaseUrl() { return cachedReleaseUrl; }
    /**
     * The wall-clock time in milliseconds marks when the check ran. A null latest or url removes
     * that key from the saved file.
     */
    public static void recordUpdateCheck(String latest, String url) {
        lastUpdateCheckAt = System.currentTimeMillis();
        cachedLatestVersion = latest;
        cachedReleaseUrl = url;
        save();
    }

    public static boolean isPrivacyAcknowledged() { return privacyAcknowledged; }
    public static void setPrivacyAcknowledged(boolean acknowledged) {
        privacyAcknowledged = acknowledged; save();
    }

    // --- Default display/webcam settings ---

    public static void saveDisplayDefaults(int width, int height, float brightness,
                                           float opacity, int rotation, int pitch,
                                           int projectionDistance, int horizontalOffset,
                                           String audioMode, int appearance, boolean autoConnect) {

        // All eleven display defaults are replaced together, so a caller changing one of them must
        // pass the current values of the others.
        defaultDisplayWidth = width;
        defaultDisplayHeight = height;
        defaultBrightness = brightness;
        defaultOpacity = opacity;
        defaultRotation = rotation;
        defaultPitch = pitch;
        defaultProjectionDistance = projectionDistance;
        defaultHorizontalOffset = horizontalOffset;
        defaultAudioMode = audioMode;
        defaultAppearance = appearance;
        defaultAutoConnect = autoConnect;
        // Set before save() so that the displayDefaults block is written in this same save.
        hasCustomDisplayDefaults = true;
        save();
    }

    /**
     * While this is false, the getters below return the built-in values, and those are not written
     * to the file.
     */
    public static boolean hasCustomDefaults() { return hasCustomDisplayDefaults; }
    public static int getDefaultDisplayWidth() { return defaultDisplayWidth; }
    public static int getDefaultDisplayHeight() { return defaultDisplayHeight; }
    public static float getDefaultBrightness() { return defaultBrightness; }
    public static float getDefaultOpacity() { return defaultOpacity; }
    public static int getDefaultRotation() { return defaultRotation; }
    public static int getDefaultPitch() { return defaultPitch; }
    public static int getDefaultProjectionDistance() { return defaultProjectionDistance; }
    public static int getDefaultHorizontalOffset() { return defaultHorizontalOffset; }
    public static String getDefaultAudioMode() { return defaultAudioMode; }

    public static int getDefaultAppearance() { return defaultAppearance; }
    public static boolean getDefaultAutoConnect() { return defaultAutoConnect; }

    /** Self-view width for the current size. 0 when hidden. */
    public static int getSelfViewWidth() {
        // The switch covers every constant, so no default branch is needed; a new SelfViewSize
        // constant needs a case here and in the fixed-height switch.
        return switch (selfViewSize) {
            case SMALL -> 64;
            case MEDIUM -> 96;
            case HIDDEN -> 0;
        };
    }

    /**
     * Computes the self-view height preserving the camera's aspect ratio at the
     * current {@link #getSelfViewWidth()} size. Returns 0 when hidden or when the
     * aspect ratio is unknown.
     */
    public static int getSelfViewHeight(int videoWidth, int videoHeight) {
        // Keeps the camera aspect ratio at the current width, using integer division. For example,
        // MEDIUM with a 640x480 camera gives 96*480/640 = 72, and SMALL gives 64*480/640 = 48.
        int w = getSelfViewWidth();
        // Zero or negative video sizes give 0, which also keeps the division below from dividing
        // by zero.
        if (w == 0 || videoWidth <= 0 || videoHeight <= 0) return 0;
        return w * videoHeight / videoWidth;
    }

    /** Fixed self-view height for the current size. 0 when hidden. */
    public static int getSelfViewHeight() {
        // Unlike the two-argument form, this ignores the camera: 36 and 54 are the 16:9 heights
        // for widths 64 and 96, since 64*9/16 = 36 and 96*9/16 = 54.
        return switch (selfViewSize) {
            case SMALL -> 36;
            case MEDIUM -> 54;
            case HIDDEN -> 0;
        };
    }
}
