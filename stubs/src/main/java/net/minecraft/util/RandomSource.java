// Stand-in for Minecraft 26.1's net.minecraft.util.RandomSource: the random source handed to block ticks.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);

    static RandomSource create() {
        Random random = new Random();
        return random::nextInt;
    }
}
