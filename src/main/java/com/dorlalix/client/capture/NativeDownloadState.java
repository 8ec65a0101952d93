package com.dorlalix.client.capture;

/**
 * NativeDownloadState — thread-safe state tracker for native preparation.
 *
 * Stages:
 *   IDLE        — not started
 *   DOWNLOADING — a bundle preparation has begun
 *   VERIFYING   — verifying a bundle
 *   EXTRACTING  — installing a bundle to the cache directory
 *   DONE        — session setup complete
 *   FAILED      — fatal error; getErrorMessage() carries the user-facing text
 *   CANCELLED   — aborted before completion
 */
public final class NativeDownloadState {

    public enum Stage {
        IDLE,
        DOWNLOADING,
        VERIFYING,
        EXTRACTING,
        DONE,
        FAILED,
        CANCELLED
    }

    private NativeDownloadState() {}

    /**
     * Each field is volatile on its own, so a reader can see a mix of fields from two transitions;
     * nothing makes a multi-field update atomic.
     */
    private static volatile Stage  stage           = Stage.IDLE;
    private static volatile long   bytesDownloaded = 0L;
    private static volatile long   bytesTotal      = 0L;
    private static volatile String platform        = null;
    private static volatile String bundleVersion   = null;
    private static volatile String errorMessage    = null;
    /**
     * Sticky: set by the first DONE and cleared by nothing here, including reset(), so it stays
     * true after later failures or cancels.
     */
    private static volatile boolean sessionSetupComplete = false;

    // ── Queries ───────────────────────────────────────────────────────────────

    public static Stage  getStage()            { return stage; }
    public static long   getBytesDownloaded()  { return bytesDownloaded; }
    public static long   getBytesTotal()       { return bytesTotal; }
    public static String getPlatform()         { return platform; }
    public static String getBundleVersion()    { return bundleVersion; }
    public static String getErrorMessage()     { return errorMessage; }

    /** True once any session-setup attempt has reached the DONE stage. */
    public static boolean isSessionSetupComplete() { return sessionSetupComplete; }

    // ── Transitions ───────────────────────────────────────────────────────────

    /** Called when natives are already installed: skips download and extraction. */
    public static void markPreInstalled(String platform, String bundleVersion) {
        // Byte counters are left untouched, so progress keeps whatever a previous preparation left
        // unless reset() ran first.
        NativeDownloadState.platform      = platform;
        NativeDownloadState.bundleVersion = bundleVersion;
        NativeDownloadState.errorMessage  = null;
        setStage(Stage.DONE);
    }

    public static void beginDownload(String platform, String bundleVersion, long totalBytes) {
        NativeDownloadState.platform        = platform;
        NativeDownloadState.bundleVersion   = bundleVersion;
        NativeDownloadState.bytesTotal      = totalBytes;
        NativeDownloadState.bytesDownloaded = 0L;
        NativeDownloadState.errorMessage    = null;
        // Stage is written last so a reader that sees DOWNLOADING also sees this call's platform,
        // version and zeroed counters.
        NativeDownloadState.stage           = Stage.DOWNLOADING;
    }

    public static void updateProgress(long bytes) {
        bytesDownloaded = bytes;
    }

    /**
     * Any caller may jump to any stage; no transition order is enforced here.
     */
    public static void setStage(Stage newStage) {
        stage = newStage;
        if (newStage == Stage.DONE) {
            sessionSetupComplete = true;
        }
    }

    /**
     * Leaves sessionSetupComplete as it was, so an earlier success still reads as complete.
     */
    public static void fail(String message) {
        errorMessage = message;
        stage        = Stage.FAILED;
    }

    /** Package-private — marks the current preparation as cancelled. */
    static void cancel() {
        stage = Stage.CANCELLED;
    }

    /** Resets to IDLE and clears progress and error. */
    public static void reset() {
        // Platform and bundleVersion survive a reset.
        stage           = Stage.IDLE;
        bytesDownloaded = 0L;
        bytesTotal      = 0L;
        errorMessage    = null;
    }

    /** Returns download progress in [0, 1]. Returns 0 when total is unknown. */
    public static float getProgress() {
        long total = bytesTotal;
        // A total of zero or less, as passed by the jar-extraction path, reads as 0 instead of
        // dividing by zero.
        if (total <= 0L) return 0f;
        // Clamped because updateProgress accepts counts above the total; 150 of 100 bytes reports
        // 1.0.
        return Math.min(1f, (float) bytesDownloaded / total);
    }
}
