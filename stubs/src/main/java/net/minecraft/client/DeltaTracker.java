// Stand-in for Minecraft 26.1's net.minecraft.client.DeltaTracker: the fraction of a tick elapsed at render time.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** A tracker for frames rendered exactly on a tick boundary. */
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
