package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Native;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Extracts and loads the LiveKit FFI native library for the current platform.
 * <p>
 * Native libraries are bundled in the mod JAR under {@code /natives/<os>-<arch>/}.
 * They are extracted to {@code <config>/dorlalix/natives/<os>-<arch>/},
 * then loaded via JNA's {@link Native#load(String, Class)}.
 * </p>
 * <p>
 * Library file names per platform:
 * <ul>
 *   <li>Linux: {@code liblivekit_ffi.so}</li>
 *   <li>macOS: {@code liblivekit_ffi.dylib}</li>
 *   <li>Windows: {@code livekit_ffi.dll}</li>
 * </ul>
 * </p>
 */
public final class NativeLoader {

    private static LiveKitFfi instance;
    private static boolean loaded = false;

    private NativeLoader() {}

    /**
     * Extracts the native library and loads it via JNA.
     *
     * @return the loaded {@link LiveKitFfi} instance
     * @throws RuntimeException if the native library cannot be found or loaded
     */
    public static synchronized LiveKitFfi load() {
        // Later calls return the cached instance, so the platform is detected and the file
        // extracted only once per JVM; a failed load leaves loaded false, so the next call tries
        // again.
        if (loaded) {
            return instance;
        }

        String platform = detectPlatform();
        String libName = getLibraryName();
        String resourcePath = "/natives/" + platform + "/" + libName;

        // Extract to config directory
        Path configDir = FabricLoader.getInstance().getConfigDir()
            .resolve("dorlalix").resolve("natives").resolve(platform);
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create native lib directory: " + configDir, e);
        }

        Path libPath = configDir.resolve(libName);

        // Always extract fresh
        try (InputStream is = NativeLoader.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new RuntimeException("Native library not found in JAR: " + resourcePath +
                    " — ensure the mod was built with native libraries for " + platform);
            }
            Files.copy(is, libPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // If copy fails, try existing file
            if (!Files.exists(libPath)) {
                throw new RuntimeException("Failed to extract native library to: " + libPath, e);
            }
            DorlaLixClient.LOGGER.warn("Failed to extract native lib (using existing): {}", e.getMessage());
        }

        DorlaLixClient.LOGGER.info("Loading LiveKit FFI native library from: {}", libPath);

        try {
            // Load via JNA by absolute path
            instance = Native.load(libPath.toAbsolutePath().toString(), LiveKitFfi.class);
            loaded = true;
            DorlaLixClient.LOGGER.info("LiveKit FFI native library loaded successfully ({})", platform);
            return instance;
        } catch (UnsatisfiedLinkError e) {
            throw new RuntimeException(
                "Failed to load native library: " + libPath, e);
        }
    }

    /**
     * Returns the loaded instance, or null if not yet loaded.
     */
    public static LiveKitFfi get() {
        // Not synchronized, and the field is not volatile, so a thread other than the one that
        // called load may see null; call load instead when that matters.
        return instance;
    }

    /**
     * Detects the current OS and architecture, returning a string like
     * {@code linux-x86_64}, {@code macos-aarch64}, etc.
     */
    private static String detectPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();

        String osName;
        // Checked before "mac" and "darwin" because "darwin" itself contains "win", so this order
        // affects which branch is taken.
        if (os.contains("win")) {
            osName = "windows";
        } else if (os.contains("linux")) {
            osName = "linux";
        } else if (os.contains("mac") || os.contains("darwin")) {
            osName = "macos";
        } else {
            throw new RuntimeException("Unsupported OS: " + os);
        }

        String archName;
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            archName = "x86_64";
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
            archName = "aarch64";
        } else {
            throw new RuntimeException("Unsupported architecture: " + arch);
        }

        return osName + "-" + archName;
    }

    /**
     * Returns the expected native library filename for the current OS.
     */
    private static String getLibraryName() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Uses the same substring tests and the same order as detectPlatform so the file name
        // matches the platform directory; an unknown OS never reaches here because detectPlatform
        // throws first.
        if (os.contains("win")) {
            return "livekit_ffi.dll";
        } else if (os.contains("mac") || os.contains("darwin")) {
            return "liblivekit_ffi.dylib";
        } else {
            return "liblivekit_ffi.so";
        }
    }
}
