package com.dorlalix.client.capture;

/**
 * Represents a discovered webcam device.
 */
public record WebcamDevice(int index, String name, String version) {}
