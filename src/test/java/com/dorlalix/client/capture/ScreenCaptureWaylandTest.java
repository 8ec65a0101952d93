package com.dorlalix.client.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Runs in the surefire execution "wayland": XDG_SESSION_TYPE=wayland and an empty DISPLAY. */
class ScreenCaptureWaylandTest {

    @Test
    void waylandWithoutDisplayHasNoScreenCaptureEvenWithNativesLoaded() {
        assertEquals("wayland", System.getenv("XDG_SESSION_TYPE"));
        String display = System.getenv("DISPLAY");
        assertTrue(display == null || display.isEmpty(), "DISPLAY=" + display);

        NativeDownloader.extractFromJar(NativeDownloader.currentExpectedBundleVersion(NativeDownloader.currentPlatform()));
        // The natives load here, so the false result below comes from the missing X display, not
        // from a failed load.
        assertTrue(CaptureFactory.isCaptureSupported(), "natives not loaded: " + JavaCvNativeLoader.getFailureReason());

        assertFalse(CaptureFactory.isScreenCaptureAvailable());
        assertEquals(0, new JavaCvScreenCapture().enumerateMonitors().length);
    }
}
