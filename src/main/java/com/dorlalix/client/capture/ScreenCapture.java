package com.dorlalix.client.capture;

/**
 * Screen capture interface.
 */
public interface ScreenCapture {
    MonitorInfo[] enumerateMonitors();

    /** Capture a region of the screen and return its pixel bytes. */
    byte[] captureRegion(int x, int y, int width, int height);

    /** Capture the full area of the given monitor. */
    default byte[] captureMonitor(MonitorInfo monitor) {
        // Uses the monitor's own origin, so non-primary monitors with offset or negative
        // coordinates capture their own area.
        return captureRegion(monitor.x(), monitor.y(), monitor.width(), monitor.height());
    }

    /** The monitor discovered by the implementation, or null if none. */
    default MonitorInfo getDiscoveredMonitor() {
        // Implementations that do not discover a monitor keep this null, so callers must handle
        // it.
        return null;
    }

    /** Release resources. */
    default void close() {}
}
