package com.dorlalix.client.capture;

/**
 * A capturable monitor: its position in the enumeration, a display name, and its bounds in
 * virtual-desktop pixels (x and y may be negative for monitors left of or above the primary).
 */
public record MonitorInfo(int index, String name, int x, int y, int width, int height) {}
