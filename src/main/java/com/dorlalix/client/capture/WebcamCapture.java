package com.dorlalix.client.capture;

/**
 * Abstraction for webcam/camera capture backends.
 */
public interface WebcamCapture {

    /**
     * Enumerate available camera devices.
     * @return array of discovered webcam devices
     */
    WebcamDevice[] enumerateDevices();

    /**
     * Start capturing.
     * @param deviceIndex index of a device from enumerateDevices()
     * @param captureIntervalMs capture interval in milliseconds
     */
    void start(int deviceIndex, int captureIntervalMs);

    /**
     * Stop capturing and release the camera.
     */
    void stop();

    /**
     * Grab the most recent frame.
     * @return frame data as byte[]
     */
    byte[] getLatestFrame();

    /** Width of the captured frames. */
    int getFrameWidth();

    /** Height of the captured frames. */
    int getFrameHeight();

    /** Whether the backend is currently capturing. */
    boolean isRunning();

    /** Total frames captured since start(). */
    long getFrameCounter();
}
