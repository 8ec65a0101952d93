package com.dorlalix.client.capture;

/**
 * Small OS queries shared by the UI and the capture factory; platform detection itself is
 * {@link CaptureFactory#getPlatform()}.
 */
public final class PlatformUtil {

    private PlatformUtil() {}

    public static boolean isWindows() {
        return CaptureFactory.getPlatform() == CaptureFactory.Platform.WINDOWS;
    }

    /**
     * Major macOS version from os.version, e.g. 14 for "14.2.1" and 10 for "10.15.7"; 0 when not
     * running on macOS or when the version cannot be parsed.
     */
    public static int getMacOSMajorVersion() {
        if (CaptureFactory.getPlatform() != CaptureFactory.Platform.MACOS) return 0;
        // A missing property gives no leading digits and so 0.
        String version = System.getProperty("os.version", "").trim();
        // Only the leading digits count, so "14.2.1" and "14" both give 14.
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) end++;
        // No leading digit, as in "abc", gives 0.
        if (end == 0) return 0;
        try {
            // Parsing can fail only for a digit run too long for an int.
            return Integer.parseInt(version.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
