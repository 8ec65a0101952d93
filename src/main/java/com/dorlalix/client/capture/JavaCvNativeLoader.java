package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Loads the extracted JavaCV/FFmpeg/OpenCV native bundle once per process. Both loaded and failed
 * are sticky: after either is set, later calls do nothing and a failure is never retried.
 */
public final class JavaCvNativeLoader {

    private JavaCvNativeLoader() {}

    private static volatile boolean loaded;
    private static volatile boolean failed;
    private static volatile String failureReason;
    private static volatile String loadedBundleVersion;

    private static final ReentrantLock loadLock = new ReentrantLock();

    public static void ensureLoaded(String bundleVersion) {
        // Fast path without the lock; the volatile flags make a finished load visible to other
        // threads.
        if (loaded || failed) return;
        loadLock.lock();
        try {
            // Re-checked under the lock so two racing callers load only once.
            if (loaded || failed) return;
            doLoad(bundleVersion);
        } catch (Exception e) {
            failed = true;
            failureReason = e.getMessage();
            DorlaLixClient.LOGGER.error("[JavaCv] native loading failed", e);
        } finally {
            loadLock.unlock();
        }
    }

    /**
     * Non-blocking variant for callers that cannot wait: after 200 ms of contention it reports the
     * current state, which is false while another thread is still loading.
     */
    public static boolean tryEnsureLoaded(String bundleVersion) {
        if (loaded) return true;
        if (failed) return false;

        try {
            if (!loadLock.tryLock(200, TimeUnit.MILLISECONDS)) {
                // Someone else is loading — return current state
                return loaded;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }

        try {
            // Another thread may have finished or failed while this one waited for the lock.
            if (loaded || failed) return loaded;
            doLoad(bundleVersion);
            return loaded;
        } catch (Exception e) {
            failed = true;
            failureReason = e.getMessage();
            DorlaLixClient.LOGGER.error("[JavaCv] native loading failed", e);
            return false;
        } finally {
            loadLock.unlock();
        }
    }

    public static boolean isLoaded()              { return loaded; }
    public static boolean hasFailed()             { return failed; }
    public static String getFailureReason()       { return failureReason; }
    public static String getLoadedBundleVersion() { return loadedBundleVersion; }

    /**
     * Sets failed with a reason and returns normally on an absent bundle or zero JNI loads, so
     * only thrown exceptions reach the caller's catch.
     */
    private static void doLoad(String bundleVersion) throws Exception {
        String platform = NativeDownloader.currentPlatform();
        Path extractedDir = NativeBundleCache.extractedDir(platform, bundleVersion);

        if (!Files.isDirectory(extractedDir)) {
            failed = true;
            failureReason = "Native bundle not extracted at " + extractedDir;
            return;
        }

        boolean isWindows = platform.startsWith("windows");
        boolean isMacOS   = platform.startsWith("macos");

        String dirAbs = extractedDir.toAbsolutePath().toString();

        // ── Set system properties for JavaCPP ──
        System.setProperty("java.library.path",
                dirAbs + File.pathSeparator + System.getProperty("java.library.path", ""));
        System.setProperty("org.bytedeco.javacpp.platform.library.path", dirAbs);
        // Makes JavaCPP search the configured paths before its own extraction.
        System.setProperty("org.bytedeco.javacpp.pathsfirst", "true");
        System.setProperty("jna.library.path", dirAbs + File.pathSeparator + System.getProperty("jna.library.path", ""));

        // ── Load libraries in dependency order ──
        String[] supportLibs = isWindows ? WIN_SUPPORT : (isMacOS ? MAC_SUPPORT : LINUX_SUPPORT);
        String[] jniLibs     = isWindows ? WIN_JNI     : (isMacOS ? MAC_JNI     : LINUX_JNI);

        // Support libraries go first so each JNI bridge finds its dependencies already mapped; a
        // missing or failing support library is only logged.
        for (String lib : supportLibs) {
            tryLoad(extractedDir, lib, false);
        }

        int loadedJni = 0;
        for (String lib : jniLibs) {
            if (tryLoad(extractedDir, lib, false)) {
                loadedJni++;
            }
        }

        // Partial success counts as loaded: one JNI bridge is enough, e.g. 13 of 14.
        if (loadedJni == 0) {
            failed = true;
            failureReason = "No JNI libraries loaded from " + extractedDir;
            return;
        }

        loaded = true;
        loadedBundleVersion = bundleVersion;
        DorlaLixClient.LOGGER.info("[JavaCv] natives loaded ({}/{} JNI bridges from {})",
                loadedJni, jniLibs.length, platform);
    }

    /**
     * Returns false for a missing file or link error instead of throwing, so one bad library does
     * not abort the sequence; required only controls the missing-file warning.
     */
    private static boolean tryLoad(Path dir, String filename, boolean required) {
        Path file = dir.resolve(filename);
        if (!Files.exists(file)) {
            if (required) DorlaLixClient.LOGGER.warn("[JavaCv] missing required native: {}", filename);
            return false;
        }
        try {
            System.load(file.toAbsolutePath().toString());
            return true;
        } catch (UnsatisfiedLinkError e) {
            DorlaLixClient.LOGGER.warn("[JavaCv] could not load {}: {}", filename, e.getMessage());
            return false;
        }
    }

    /**
     * Listed in dependency order: runtime and BLAS first, then avutil before the codec, format and
     * filter libraries that link to it, then OpenCV core before its modules.
     */
    private static final String[] MAC_SUPPORT = {
            "libatomic.1.dylib",
            "libgcc_s.1.dylib", "libgcc_s.1.1.dylib",
            "libgfortran.5.dylib", "libquadmath.0.dylib",
            "libopenblas.0.dylib",
            "libavutil.59.dylib", "libswresample.5.dylib",
            "libavcodec.61.dylib", "libswscale.8.dylib",
            "libavformat.61.dylib", "libavdevice.61.dylib", "libavfilter.10.dylib",
            "libopencv_core.410.dylib", "libopencv_imgproc.410.dylib",
            "libopencv_imgcodecs.410.dylib", "libopencv_videoio.410.dylib",
    };

    private static final String[] MAC_JNI = {
            "libjnijavacpp.dylib",
            "libjniopenblas_nolapack.dylib", "libjniopenblas.dylib",
            "libjniavutil.dylib", "libjniswresample.dylib",
            "libjniavcodec.dylib", "libjniswscale.dylib",
            "libjniavformat.dylib", "libjniavdevice.dylib", "libjniavfilter.dylib",
            "libjniopencv_core.dylib", "libjniopencv_imgproc.dylib",
            "libjniopencv_imgcodecs.dylib", "libjniopencv_videoio.dylib",
    };

    private static final String[] LINUX_SUPPORT = {
            "libgcc_s.so.1", "libgfortran.so.5", "libquadmath.so.0",
            "libopenblas.so.0",
            "libavutil.so.59", "libswresample.so.5",
            "libavcodec.so.61", "libswscale.so.8",
            "libavformat.so.61", "libavfilter.so.10", "libavdevice.so.61",
            "libopencv_core.so.410", "libopencv_imgproc.so.410",
            "libopencv_imgcodecs.so.410", "libopencv_videoio.so.410",
    };

    private static final String[] LINUX_JNI = {
            "libjnijavacpp.so",
            "libjniopenblas_nolapack.so", "libjniopenblas.so",
            "libjniavutil.so", "libjniswresample.so",
            "libjniavcodec.so", "libjniswscale.so",
            "libjniavformat.so", "libjniavdevice.so", "libjniavfilter.so",
            "libjniopencv_core.so", "libjniopencv_imgproc.so",
            "libjniopencv_imgcodecs.so", "libjniopencv_videoio.so",
    };

    private static final String[] WIN_SUPPORT = {
            "libomp140.x86_64.dll", "vcomp140.dll",
            "libopenblas.dll",
            "avutil-59.dll", "swresample-5.dll",
            "avcodec-61.dll", "swscale-8.dll",
            "avformat-61.dll", "avdevice-61.dll", "avfilter-10.dll",
            "opencv_core4100.dll", "opencv_imgproc4100.dll", "opencv_imgcodecs4100.dll",
    };

    private static final String[] WIN_JNI = {
            "jnijavacpp.dll",
            "jniopenblas_nolapack.dll", "jniopenblas.dll",
            "jniavutil.dll", "jniswresample.dll",
            "jniavcodec.dll", "jniswscale.dll",
            "jniavformat.dll", "jniavdevice.dll", "jniavfilter.dll",
            "jniopencv_core.dll", "jniopencv_imgproc.dll", "jniopencv_imgcodecs.dll",
    };
}
