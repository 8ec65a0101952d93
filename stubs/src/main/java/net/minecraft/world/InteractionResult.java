// Stand-in for Minecraft 26.1's net.minecraft.world.InteractionResult: the outcome of using a block.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS;
}
