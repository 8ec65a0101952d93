// Stand-in for Minecraft 26.1's net.minecraft.client.input.MouseButtonEvent: a mouse button press or release at GUI coordinates.
package net.minecraft.client.input;

/** button: 0 left, 1 right, 2 middle. */
public record MouseButtonEvent(double x, double y, int button) {}
