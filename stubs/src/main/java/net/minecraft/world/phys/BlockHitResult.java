// Stand-in for Minecraft 26.1's net.minecraft.world.phys.BlockHitResult: the block a use click hit.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public record BlockHitResult(Vec3 location, BlockPos blockPos) {
    public BlockPos getBlockPos() { return blockPos; }
    public Vec3 getLocation() { return location; }
}
