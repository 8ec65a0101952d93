package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * On-disk cache of the JavaCV native bundles, one directory per platform and bundle version:
 *
 * <pre>
 * &lt;config&gt;/dorlalix/javacv-natives/&lt;platform&gt;/&lt;version&gt;/
 *     bundle.zip      — the bundle as copied out of the mod JAR
 *     bundle.sha256   — verified marker, written only after a complete extraction
 *     lib/            — the extracted libraries JavaCvNativeLoader loads
 * </pre>
 *
 * Kept apart from the LiveKit natives in {@code <config>/dorlalix/natives/}, so removing stale
 * bundle versions never touches them.
 */
public final class NativeBundleCache {

    private NativeBundleCache() {}

    /** Root of the cache; resolved on each call, so it follows Fabric's config directory. */
    private static Path root() {
        // E.g. <config>/dorlalix/javacv-natives/<platform>/<version>/lib for the extracted
        // libraries.
        return FabricLoader.getInstance().getConfigDir().resolve("dorlalix").resolve("javacv-natives");
    }

    private static Path platformDir(String platform) {
        return root().resolve(platform);
    }

    private static Path versionDir(String platform, String version) {
        return platformDir(platform).resolve(version);
    }

    public static Path bundleZip(String platform, String version) {
        return versionDir(platform, version).resolve("bundle.zip");
    }

    /**
     * Kept apart from the zip and the marker, because extraction empties this directory first.
     */
    public static Path extractedDir(String platform, String version) {
        return versionDir(platform, version).resolve("lib");
    }

    public static Path shaFile(String platform, String version) {
        return versionDir(platform, version).resolve("bundle.sha256");
    }

    /**
     * Writes the verified marker holding the given hash (an empty hash still marks the bundle
     * verified). Call only after the bundle is fully extracted.
     */
    public static void markVerified(String platform, String version, String sha) throws IOException {
        Path marker = shaFile(platform, version);
        // Creates the version directory if extraction has not made it yet.
        Files.createDirectories(marker.getParent());
        // A null hash is written as an empty marker, which still counts as verified.
        Files.writeString(marker, sha == null ? "" : sha, StandardCharsets.UTF_8);
    }

    /**
     * Deletes every other version directory of the platform. Failures are only logged, so a
     * locked file left behind never fails an otherwise good install.
     */
    public static void cleanupStaleSiblings(String platform, String keepVersion) {
        Path dir = platformDir(platform);
        // Nothing to clean for a platform that was never installed.
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> children = Files.list(dir)) {
            children.filter(Files::isDirectory)
                    .filter(p -> !p.getFileName().toString().equals(keepVersion))
                    .forEach(stale -> {
                        DorlaLixClient.LOGGER.info("[NativeCache] removing stale bundle {}", stale);
                        deleteRecursively(stale);
                    });
        } catch (IOException e) {
            DorlaLixClient.LOGGER.warn("[NativeCache] could not list {}: {}", dir, e.getMessage());
        }
    }

    /**
     * The bundle version this build expects, if it is verified and extracted on disk. Other
     * versions do not count: their natives may not match the JavaCV classes in this JAR, so they
     * are left for a fresh extraction to replace.
     */
    public static Optional<String> findInstalledBundle(String platform) {
        String version = NativeDownloader.currentExpectedBundleVersion(platform);
        // A platform with no expected bundle version counts as not installed.
        if (version == null) return Optional.empty();
        // Both the marker and the lib directory are needed; a zip copied but never extracted does
        // not count. The marker's hash is not compared here.
        if (Files.exists(shaFile(platform, version)) && Files.isDirectory(extractedDir(platform, version))) {
            return Optional.of(version);
        }
        return Optional.empty();
    }

    private static void deleteRecursively(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Children before parents, so each directory is empty when its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    // deleteIfExists tolerates entries that are already gone.
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    DorlaLixClient.LOGGER.debug("[NativeCache] could not delete {}: {}", p, e.getMessage());
                }
            });
        } catch (IOException e) {
            DorlaLixClient.LOGGER.warn("[NativeCache] could not walk {}: {}", dir, e.getMessage());
        }
    }
}
