package com.dorlalix.client.capture;

import java.util.Locale;

/**
 * Chooses capture implementations for the OS detected once at class load; macOS and Linux need
 * JavaCV natives loaded before screen or webcam objects are created.
 */
public final class CaptureFactory {

    public enum Platform { WINDOWS, MACOS, LINUX, UNSUPPORTED }

    /**
     * Computed once in static init, so a later change to os.name has no effect.
     */
    private static final Platform CURRENT = detectPlatform();

    private CaptureFactory() {}

    public static Platform getPlatform() {
        return CURRENT;
    }

    public static boolean isCaptureSupported() {
        return switch (CURRENT) {
            case WINDOWS -> true;
            // JavaCV-backed platforms report support only after the native loader succeeded;
            // Windows uses its own classes.
            case MACOS, LINUX -> JavaCvNativeLoader.isLoaded();
            case UNSUPPORTED -> false;
        };
    }

    public static boolean isScreenCaptureAvailable() {
        if (CURRENT == Platform.LINUX) {
            String sessionType = System.getenv("XDG_SESSION_TYPE");
            String display = System.getenv("DISPLAY");
            // A Wayland session with no DISPLAY has no X server for x11grab; with DISPLAY set it
            // may still have one and falls through.
            if ("wayland".equalsIgnoreCase(sessionType) && (display == null || display.isEmpty()))
                return false;
        }
        return isCaptureSupported();
    }

    public static ScreenCapture createScreenCapture() {
        return switch (CURRENT) {
            case WINDOWS -> new WindowsScreenCapture();
            case MACOS, LINUX -> {
                // Fails fast here rather than letting the JavaCV constructor hit missing native
                // classes later.
                if (!JavaCvNativeLoader.isLoaded())
                    throw new IllegalStateException("JavaCV natives not loaded — call ensureLoaded() first");
                yield new JavaCvScreenCapture();
            }
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                    "Screen capture not supported on " + System.getProperty("os.name"));
        };
    }

    public static WebcamCapture createWebcamCapture() {
        return switch (CURRENT) {
            case WINDOWS -> new WindowsWebcamCapture();
            case MACOS, LINUX -> {
                if (!JavaCvNativeLoader.isLoaded())
                    throw new IllegalStateException("JavaCV natives not loaded — call ensureLoaded() first");
                yield new JavaCvWebcamCapture();
            }
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                    "Webcam capture not supported on " + System.getProperty("os.name"));
        };
    }

    public static AudioCapture createAudioCapture() {
        return switch (CURRENT) {
            case WINDOWS -> new WindowsAudioCapture();
            case MACOS -> {
                // ScreenCaptureKit audio on macOS 13+, Java Sound otherwise.
                if (PlatformUtil.getMacOSMajorVersion() >= 13 && SCAudioLib.available()) {
                    yield new SCAudioCapture();
                }
                yield new JavaSoundAudioCapture();
            }
            case LINUX -> new JavaSoundAudioCapture();
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                    "Audio capture not supported on " + System.getProperty("os.name"));
        };
    }

    private static Platform detectPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Order matters: "darwin" contains "win", but os.name on macOS reads "Mac OS X" so it is
        // not hit; "win" is checked first.
        if (os.contains("win"))  return Platform.WINDOWS;
        if (os.contains("mac"))  return Platform.MACOS;
        // "nux" matches Linux and "nix" matches Unix-like names; anything else is unsupported.
        if (os.contains("nux") || os.contains("nix")) return Platform.LINUX;
        return Platform.UNSUPPORTED;
    }
}
