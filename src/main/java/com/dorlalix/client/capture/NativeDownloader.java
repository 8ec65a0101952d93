package com.dorlalix.client.capture;

import com.dorlalix.DorlaLixNatives;
import com.dorlalix.client.DorlaLixClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * NativeDownloader — per-platform native staging for DorlaLix.
 *
 * Natives for the runtime platform are bundled inside the JAR and extracted
 * into the bundle cache on first use; Windows is treated as pre-installed.
 */
public final class NativeDownloader {

    private static final int BUFFER_SIZE = 65536;

    private NativeDownloader() {}

    // ── Public API ────────────────────────────────────────────────────────────

    /** The bundle version we expect for the given platform. */
    public static String currentExpectedBundleVersion(String platform) {
        return DorlaLixNatives.expectedFor(platform);
    }

    /**
     * Stages the natives bundled in the JAR for the current platform to the
     * cache directory and loads them.
     *
     * @param bundleVersion The bundle version to install under.
     */
    public static void extractFromJar(String bundleVersion) {
        String platform = currentPlatform();
        // The platform name always has a stable value, so the raw os.name goes into the message
        // for the user.
        if ("unknown".equals(platform)) {
            NativeDownloadState.fail("Unknown platform: " + System.getProperty("os.name"));
            return;
        }

        // No extraction or native loading happens on Windows; the state simply reports DONE.
        if ("windows-x86_64".equals(platform)) {
            NativeDownloadState.markPreInstalled(platform, bundleVersion);
            return;
        }

        Path zipPath = NativeBundleCache.bundleZip(platform, bundleVersion);
        Path extractedDir = NativeBundleCache.extractedDir(platform, bundleVersion);

        // Fast path — bundle already cached from a prior launch.
        if (Files.exists(NativeBundleCache.shaFile(platform, bundleVersion))
                && Files.isDirectory(extractedDir)) {
            // The cache counts as valid only when both the marker file and the extracted directory
            // exist; either missing forces a full re-extract.
            NativeDownloadState.markPreInstalled(platform, bundleVersion);
            JavaCvNativeLoader.ensureLoaded(bundleVersion);
            // ensureLoaded records a failure instead of throwing; it moves the stage on to FAILED.
            if (JavaCvNativeLoader.hasFailed()) NativeDownloadState.fail(JavaCvNativeLoader.getFailureReason());
            return;
        }

        // Total 0 means progress stays at 0 throughout; the stage moves straight on to EXTRACTING.
        NativeDownloadState.beginDownload(platform, bundleVersion, 0L);
        NativeDownloadState.setStage(NativeDownloadState.Stage.EXTRACTING);

        String resourcePath = "/dorlalix-natives/" + platform + ".zip";
        long startNanos = System.nanoTime();
        try (InputStream in = NativeDownloader.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                NativeDownloadState.fail("Bundled natives missing: " + resourcePath + " (runtime is " + platform
                        + " — wrong platform variant installed?)");
                return;
            }
            Files.createDirectories(zipPath.getParent());
            // The bundle zip is copied out of the jar first, because extractZip reads from a file
            // path, not a stream.
            Files.copy(in, zipPath, StandardCopyOption.REPLACE_EXISTING);
            extractZip(zipPath, extractedDir);
            // The verified marker is written only after extraction succeeds, so an interrupted run
            // fails the fast-path check next launch.
            NativeBundleCache.markVerified(platform, bundleVersion, "");
            NativeBundleCache.cleanupStaleSiblings(platform, bundleVersion);

            long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L;
            DorlaLixClient.LOGGER.info("[NativeExtract] Bundle ready (bundle={}, {}ms)",
                    bundleVersion, elapsedMs);

            // DONE is set before loading, so a failure that ensureLoaded records moves the stage on
            // to FAILED.
            NativeDownloadState.setStage(NativeDownloadState.Stage.DONE);
            JavaCvNativeLoader.ensureLoaded(bundleVersion);
            if (JavaCvNativeLoader.hasFailed()) NativeDownloadState.fail(JavaCvNativeLoader.getFailureReason());
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("[NativeExtract] failed", e);
            // Some exceptions carry no message; the class name keeps the user-facing text
            // non-null.
            NativeDownloadState.fail(e.getMessage() != null
                    ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    /**
     * Extract a ZIP file to a destination directory, replacing its previous
     * contents. Entries are flattened to their file names.
     */
    static void extractZip(Path zipPath, Path destDir) throws Exception {
        if (Files.exists(destDir)) {
            try (Stream<Path> walk = Files.walk(destDir)) {
                // Reverse order visits children before their parents, so directories are empty
                // when deleted; per-file failures are ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try { Files.deleteIfExists(p); } catch (Exception ignored) {}
                });
            }
        }
        Files.createDirectories(destDir);

        try (InputStream in = Files.newInputStream(zipPath);
             ZipInputStream zin = new ZipInputStream(in)) {
            byte[] buf = new byte[BUFFER_SIZE];
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Only the last name component is kept, so nested paths cannot leave destDir, and
                // two entries with the same file name overwrite each other.
                Path out = destDir.resolve(Paths.get(e.getName()).getFileName());
                try (OutputStream o = Files.newOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) o.write(buf, 0, n);
                }
            }
        }
    }

    /** Returns the platform identifier for the current OS and architecture. */
    public static String currentPlatform() {
        String os   = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return (arch.contains("aarch64") || arch.contains("arm"))
                    ? "macos-arm64" : "macos-x86_64";
        } else if (os.contains("nux") || os.contains("nix")) {
            return "linux-x86_64";
        } else if (os.contains("win")) {
            return "windows-x86_64";
        }
        return "unknown";
    }
}
