/*
 * Tracks the license lifecycle as a LicenseState, persisting it through LicenseStore and asking
 * the backend through LicenseValidator. initialize() must run first: it loads saved fields,
 * creates the instance UUID and server id, and starts trial provisioning for a fresh install.
 * Activation and both validation paths send asynchronous requests whose callbacks update fields
 * and persist when the reply arrives, after the calling method has returned. After loading, state
 * changes go through setState, which runs the invalidation callback when features switch from
 * enabled to disabled.
 */
package com.dorlalix.license;

import com.dorlalix.DorlaLix;
import com.dorlalix.config.LicenseStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Core license state machine. Handles activation, validation, trial provisioning, and persistence.
 */
public class LicenseManager {

    private final LicenseStore store;
    private final LicenseValidator validator;
    /**
     * Starts as UNINITIALIZED, which both validation methods treat as "nothing to validate yet".
     */
    private LicenseState state = LicenseState.UNINITIALIZED;
    private java.lang.Runnable onLicenseInvalidated;
    private String licenseKey;
    private String serverId;
    /**
     * Random per install and persisted, so the derived server id stays the same across restarts.
     */
    private String instanceUuid;
    private Instant lastValidated;
    private String expiresAt;
    /**
     * Null after activation; only trial licenses carry a credit amount.
     */
    private Double trialCreditRemaining;
    /**
     * Held only in memory: persist() does not store it, so it is null after a restart.
     */
    private Instant graceStart;
    /**
     * Set by validateForHandshake and not cleared anywhere in this class.
     */
    private boolean updateRequired = false;
    private String requiredVersion = null;
    private String latestVersion = null;
    private String releaseUrl = null;

    public LicenseManager(LicenseStore store, LicenseValidator validator) {
        this.store = store;
        this.validator = validator;
    }

    /**
     * Load persisted state and compute server ID. Called on server start.
     */
    public void initialize(String serverIp, int serverPort) {
        // A null result means nothing was saved, leaving every field at its default.
        LicenseStore.LicenseData data = store.load();

        if (data != null) {
            this.licenseKey = data.licenseKey();
            this.serverId = data.serverId();
            // A stored record with no state counts as uninitialized, which triggers trial
            // provisioning below.
            this.state = data.state() != null ? data.state() : LicenseState.UNINITIALIZED;
            this.lastValidated = data.lastValidated() != null
                    ? Instant.parse(data.lastValidated()) : null;
            this.expiresAt = data.expiresAt();
            this.trialCreditRemaining = data.trialCreditRemaining();
            this.instanceUuid = data.instanceUuid();

            // Only the first 8 characters are logged; a key of 8 characters or fewer logs as
            // "null".
            DorlaLix.LOGGER.info("Loaded license: state={}, key={}...",
                    state, licenseKey != null && licenseKey.length() > 8 ? licenseKey.substring(0, 8) : "null");
        }

        // Generate instance UUID if not already set
        if (instanceUuid == null) {
            this.instanceUuid = UUID.randomUUID().toString();
        }

        // ServerId = SHA-256(serverIp:serverPort:instanceUuid)
        if (serverId == null) {
            // The id is derived only when none was stored, so a saved id is kept even if the IP or
            // port later change.
            this.serverId = computeServerId(serverIp, serverPort, instanceUuid);
        }

        // Provision trial if fresh install
        if (state == LicenseState.UNINITIALIZED) {
            // Provisioning is asynchronous, so initialize returns while the state is still
            // UNINITIALIZED.
            provisionTrial();
        }
    }

    /**
     * Provision a new trial license.
     */
    private void provisionTrial() {
        DorlaLix.LOGGER.info("No license found, provisioning trial...");

        // Needs serverId, which initialize sets before calling this.
        validator.provisionTrial(serverId, "Minecraft Server", "0.8.8")
                .thenAccept(response -> {
                    this.licenseKey = response.licenseKey();
                    this.trialCreditRemaining = response.credit();
                    // State and lastValidated are set before persist(), so the saved record
                    // already holds TRIAL and the new timestamp.
                    setState(LicenseState.TRIAL);
                    this.lastValidated = Instant.now();
                    persist();
                    DorlaLix.LOGGER.info("Trial provisioned: ${} credit", response.credit());
                })
                .exceptionally(e -> {
                    DorlaLix.LOGGER.error("Failed to provision trial: {}", e.getMessage());
                    // EXPIRED is not persisted here, so after a restart the stored state is still
                    // missing or UNINITIALIZED and provisioning is tried again.
                    setState(LicenseState.EXPIRED);
                    return null;
                });
    }

    /**
     * Periodic revalidation (every 24h).
     */
    public void periodicValidation(int activeStreamers, int totalPlayers) {
        // Nothing is checked until a license key exists, which also covers a trial whose
        // provisioning has not finished.
        if (licenseKey == null || state == LicenseState.UNINITIALIZED) return;

        // Only validate if 24h have passed since last check
        if (lastValidated != null && Duration.between(lastValidated, Instant.now()).toHours() < 24) {
            // Example: lastValidated 23 hours ago gives toHours 23 and returns; at 24 hours the
            // request is sent.
            return;
        }

        // Fire-and-forget; the response handlers below run later and persist their own changes.
        validator.validate(licenseKey, serverId, "0.8.8", activeStreamers, totalPlayers)
                .thenAccept(resp -> {
                    lastValidated = Instant.now();
                    latestVersion = resp.latestVersion();
                    releaseUrl = resp.releaseUrl();

                    if (resp.valid()) {
                        // valueOf throws for an unknown state name, which completes the stage
                        // exceptionally and sends it to the handler below as if the request had
                        // failed.
                        setState(LicenseState.valueOf(resp.state()));
                        this.expiresAt = resp.expiresAt();
                        this.graceStart = null;
                    } else {
                        LicenseState reportedState = LicenseState.valueOf(resp.state());
                        setState(reportedState);
                        if (reportedState == LicenseState.EXPIRED) {
                            this.graceStart = null;
                            DorlaLix.LOGGER.warn("License expired (backend reported EXPIRED)");
                        } else {
                            DorlaLix.LOGGER.warn("License invalid, state: {}", reportedState);
                        }
                    }
                    persist();
                })
                .exceptionally(e -> {
                    DorlaLix.LOGGER.warn("Validation failed (offline?): {}", e.getMessage());

                    // Enter grace mode if currently active and haven't already entered grace
                    if (state == LicenseState.ACTIVE && graceStart == null) {
                        setState(LicenseState.GRACE);
                        this.graceStart = Instant.now();
                        persist();
                    }

                    return null;
                });

        // Check grace expiry (7 days)
        if (state == LicenseState.GRACE && graceStart != null) {
            // This check runs on the calling thread right after the request is sent, using the
            // state as it is before any reply; with graceStart 7 days ago, toDays returns 7 and
            // the license expires.
            if (Duration.between(graceStart, Instant.now()).toDays() >= 7) {
                setState(LicenseState.EXPIRED);
                persist();
                DorlaLix.LOGGER.error("Grace period expired, DorlaLix features disabled");
            }
        }
    }

    /**
     * Activate license with an activation code.
     */
    public void activate(String activationCode, java.lang.Runnable onSuccess, Consumer<String> onFailure) {
        // The result arrives asynchronously; the caller learns the outcome only through onSuccess
        // or onFailure.
        validator.activate(activationCode, serverId)
                .thenAccept(resp -> {
                    this.licenseKey = resp.licenseKey();
                    this.expiresAt = resp.expiresAt();
                    setState(LicenseState.ACTIVE);
                    this.lastValidated = Instant.now();
                    // Clearing the trial credit and grace start makes the persisted record
                    // describe a plain active license.
                    this.trialCreditRemaining = null;
                    this.graceStart = null;
                    persist();
                    DorlaLix.LOGGER.info("License activated, expires: {}", resp.expiresAt());
                    if (onSuccess != null) onSuccess.run();
                })
                .exceptionally(e -> {
                    DorlaLix.LOGGER.error("Activation failed: {}", e.getMessage());
                    // Receives the throwable's message, which for a backend error may be the text
                    // of its "error" field, as built in LicenseValidator.
                    if (onFailure != null) onFailure.accept(e.getMessage());
                    return null;
                });
    }

    /**
     * Force revalidation now.
     */
    public void forceRevalidation(int activeStreamers, int totalPlayers) {
        // Reset lastValidated to trigger periodicValidation
        this.lastValidated = null;
        // With lastValidated null, the 24-hour gate in periodicValidation is skipped and a request
        // is sent at once.
        periodicValidation(activeStreamers, totalPlayers);
    }

    /**
     * Validate license for handshake version check.
     * Runs asynchronously — calls onComplete regardless of result.
     */
    public void validateForHandshake(Runnable onComplete) {
        if (licenseKey == null || state == LicenseState.UNINITIALIZED) {
            // Still completes the callback so a waiting handshake is not left pending.
            onComplete.run();
            return;
        }

        // Streamer and player counts are sent as zero because this call only checks validity and
        // version.
        validator.validate(licenseKey, serverId, "0.8.8", 0, 0)
                .thenAccept(resp -> {
                    lastValidated = Instant.now();
                    // Only ever switches the flag on; a later reply without updateRequired leaves
                    // it set.
                    if (resp.updateRequired()) {
                        updateRequired = true;
                        requiredVersion = resp.minVersion();
                    }
                    this.latestVersion = resp.latestVersion();
                    this.releaseUrl = resp.releaseUrl();

                    if (resp.valid()) {
                        setState(LicenseState.valueOf(resp.state()));
                        expiresAt = resp.expiresAt();
                        graceStart = null;
                    } else {
                        LicenseState reportedState = LicenseState.valueOf(resp.state());
                        setState(reportedState);
                        if (reportedState == LicenseState.EXPIRED) {
                            graceStart = null;
                        }
                    }
                    persist();
                    onComplete.run();
                })
                .exceptionally(e -> {
                    DorlaLix.LOGGER.warn("Handshake validation failed: {}", e.getMessage());
                    // Offline grace: allow if last validated < 7 days ago
                    if (lastValidated != null && Duration.between(lastValidated, Instant.now()).toDays() < 7) {
                        if (state == LicenseState.ACTIVE && graceStart == null) {
                            setState(LicenseState.GRACE);
                            graceStart = Instant.now();
                            persist();
                        } else if (state == LicenseState.GRACE && graceStart != null) {
                            if (Duration.between(graceStart, Instant.now()).toDays() >= 7) {
                                setState(LicenseState.EXPIRED);
                                persist();
                            }
                        }
                    } else {
                        setState(LicenseState.EXPIRED);
                        persist();
                    }
                    // onComplete runs on both paths, including when the success handler itself
                    // threw before reaching its own call.
                    onComplete.run();
                    return null;
                });
    }

    public void setOnLicenseInvalidated(java.lang.Runnable callback) {
        this.onLicenseInvalidated = callback;
    }

    private void setState(LicenseState newState) {
        // The callback fires only on an enabled-to-disabled change: GRACE to EXPIRED runs it,
        // EXPIRED to EXPIRED or TRIAL to ACTIVE does not.
        boolean wasEnabled = isFeatureEnabled();
        this.state = newState;
        boolean nowEnabled = isFeatureEnabled();
        if (wasEnabled && !nowEnabled && onLicenseInvalidated != null) {
            onLicenseInvalidated.run();
        }
    }

    /** Check if DorlaLix features should be active. */
    public boolean isFeatureEnabled() {
        // TRIAL, ACTIVE and GRACE enable features; UNINITIALIZED and EXPIRED do not.
        return state == LicenseState.TRIAL
                || state == LicenseState.ACTIVE
                || state == LicenseState.GRACE;
    }

    public LicenseState getState() { return state; }
    public String getLicenseKey() { return licenseKey; }
    public String getServerId() { return serverId; }
    public String getExpiresAt() { return expiresAt; }

    public boolean isUpdateRequired() { return updateRequired; }
    public String getRequiredVersion() { return requiredVersion; }
    public String getLatestVersion() { return latestVersion; }
    public String getReleaseUrl() { return releaseUrl; }

    public LicenseValidator getValidator() { return validator; }

    private void persist() {
        // Saves the seven fields that initialize reads back; grace start and version information
        // are not included.
        store.save(new LicenseStore.LicenseData(
                licenseKey, serverId, state,
                lastValidated != null ? lastValidated.toString() : null,
                expiresAt, trialCreditRemaining, instanceUuid
        ));
    }

    private static String computeServerId(String serverIp, int serverPort, String instanceUuid) {
        try {
            // Example input shape: ip, port and instance UUID joined by colons, so a new UUID
            // yields a new id for the same address.
            String input = serverIp + ":" + serverPort + ":" + instanceUuid;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // A SHA-256 digest is 32 bytes, giving a 64-character lowercase hex string.
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            // Any exception from hashing is rethrown unchecked, which aborts initialize().
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
