package com.dorlalix.client.update;

import com.dorlalix.DorlaLixConstants;

import java.time.Instant;

/**
 * Global update-availability state singleton.
 *
 * <p>String-only — does NOT reference Minecraft's {@code Component} class so
 * this class can be safely loaded in server environments.
 *
 * <p>Consumers call {@link #isOutdated()} to decide whether to show update UI.
 */
public final class UpdateState {
    // Note: do NOT reference Component here — it lives in `net.minecraft.*` and
    // this class must be safe to load in dedicated-server environments. We build
    // Component instances lazily in UpdateToastNotifier.

    public enum Status {
        UNKNOWN,
        UP_TO_DATE,
        OUTDATED,
        UPDATE_REQUIRED
    }

    /**
     * The fields are volatile so that unsynchronized readers such as isOutdated still see the
     * latest write without taking the lock.
     */
    private static volatile Status status = Status.UNKNOWN;
    private static volatile String latestVersion = null;
    private static volatile String releaseUrl = null;
    private static volatile Instant lastChecked = null;
    // Guards so we only show the toast once per session
    private static volatile boolean toastShownThisSession = false;
    // Once per join (reset via resetForNewJoin)
    private static volatile boolean chatShownForCurrentJoin = false;

    private UpdateState() {}

    // -------------------------------------------------------------------------
    // Mutation API
    // -------------------------------------------------------------------------

    /**
     * Populates state from the version-check result and derives the status
     * by comparing {@code latest} against the running version {@link DorlaLixConstants#MOD_VERSION}.
     *
     * @param latest         the latest version string (e.g. "0.8.8"), or {@code null}
     * @param url            URL to the release page, or {@code null}
     * @param updateRequired {@code true} when an update is mandatory
     */
    public static synchronized void populate(String latest, String url, boolean updateRequired) {
        // Every field is overwritten on each call, so a null latest or url clears any earlier
        // value.
        latestVersion = latest;
        releaseUrl = url;
        lastChecked = Instant.now();
        // A mandatory update takes precedence over version comparison, even when latest is null or
        // not newer.
        if (updateRequired) {
            status = Status.UPDATE_REQUIRED;
        } else if (latest != null && isNewer(latest, DorlaLixConstants.MOD_VERSION)) {
            status = Status.OUTDATED;
        } else {
            status = Status.UP_TO_DATE;
        }
    }

    // -------------------------------------------------------------------------
    // Public accessors
    // -------------------------------------------------------------------------

    public static boolean isOutdated() {
        // Reads the volatile field without locking, and treats both OUTDATED and UPDATE_REQUIRED
        // as "show update UI".
        return status == Status.OUTDATED || status == Status.UPDATE_REQUIRED;
    }

    public static synchronized Status getStatus() {
        return status;
    }

    public static synchronized String getLatestVersion() {
        return latestVersion;
    }

    public static synchronized String getReleaseUrl() {
        return releaseUrl;
    }

    public static synchronized Instant getLastChecked() {
        return lastChecked;
    }

    public static synchronized boolean isToastShownThisSession() {
        return toastShownThisSession;
    }

    public static synchronized void markToastShown() {
        toastShownThisSession = true;
    }

    public static synchronized boolean isChatShownForCurrentJoin() {
        return chatShownForCurrentJoin;
    }

    public static synchronized void markChatShown() {
        chatShownForCurrentJoin = true;
    }

    public static synchronized void resetForNewJoin() {
        // Only the per-join chat flag is reset here; the toast flag keeps its value for the rest
        // of the session.
        chatShownForCurrentJoin = false;
    }

    // -------------------------------------------------------------------------
    // Version comparison helper
    // -------------------------------------------------------------------------

    /**
     * Returns {@code true} if {@code candidate} is strictly newer than {@code current}
     * using numeric comparison of each dot-separated component.
     */
    private static boolean isNewer(String candidate, String current) {
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        // Missing trailing parts count as 0, so "0.9" equals "0.9.0", and "0.8.9" is newer than
        // "0.8.8".
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int va = i < a.length ? parseOrZero(a[i]) : 0;
            int vb = i < b.length ? parseOrZero(b[i]) : 0;
            // The first part that differs decides the result; equal versions fall through and
            // return false.
            if (va != vb) return va > vb;
        }
        return false;
    }

    private static int parseOrZero(String s) {
        try {
            // Strip any pre-release suffix like "-beta.1"
            return Integer.parseInt(s.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
