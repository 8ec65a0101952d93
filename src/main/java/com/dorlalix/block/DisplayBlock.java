package com.dorlalix.block;

import com.dorlalix.DorlaLixConstants;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The placeable display block. Its state carries the appearance and whether a stream is bound;
 * while STREAMING is set, a scheduled tick keeps rescheduling itself.
 */
public class DisplayBlock extends Block implements EntityBlock {

    public static final EnumProperty<DisplayAppearance> APPEARANCE =
        EnumProperty.create("appearance", DisplayAppearance.class);
    public static final BooleanProperty STREAMING = BooleanProperty.create("streaming");

    public DisplayBlock(Properties properties) {
        super(properties);
        // A freshly placed display is framed and not streaming, so no tick chain runs until
        // streaming is switched on.
        registerDefaultState(defaultBlockState()
            .setValue(APPEARANCE, DisplayAppearance.FRAMED)
            .setValue(STREAMING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be listed here, or the setValue calls in the constructor fail for a
        // property the state does not have.
        builder.add(APPEARANCE, STREAMING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every display state gets a block entity; its setLevel is what restarts the tick chain
        // for blocks loaded while streaming.
        return new DisplayBlockEntity(pos, state);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The chain ends once the display stops streaming; DisplayBlockEntity.setLevel restarts it
        // for blocks loaded while streaming.
        if (state.getValue(STREAMING)) {
            level.scheduleTick(pos, this, DorlaLixConstants.TICK_INTERVAL);
        }
    }
}
