// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState: what a block entity renderer reads in its submit pass.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState;
    public BlockEntityType<?> blockEntityType;
    public ModelFeatureRenderer.CrumblingOverlay breakProgress;

    /** Copies the fields every block entity has. */
    public static void extractBase(BlockEntity blockEntity, BlockEntityRenderState state,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // No light is copied here; the game's state also carries packed light.
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        state.blockEntityType = blockEntity.getType();
        state.breakProgress = breakProgress;
    }
}
