package com.dorlalix.client.capture;

/**
 * Capture source that hands out raw PCM; callers read the sample rate and channel count to
 * interpret the drained bytes.
 */
public interface AudioCapture {
    void start();
    void stop();
    byte[] drainPcmBuffer();
    int getSampleRate();
    int getChannels();
    boolean isRunning();

    /**
     * True when the implementation can capture the machine's desktop output
     * (what any app is playing), not just the microphone.
     */
    default boolean supportsDesktopLoopback() {
        return false;
    }
}
