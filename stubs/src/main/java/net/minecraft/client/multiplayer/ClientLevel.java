// Stand-in for Minecraft 26.1's net.minecraft.client.multiplayer.ClientLevel: the client's copy of the level it plays in.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    public ClientLevel(String dimension) {
        super(dimension, true);
    }

    /** One client tick: game time runs on between the server's time updates. */
    public void tick() {
        advanceGameTime();
    }

    /**
     * On the client this would mark the chunk section for a new mesh; there are no meshes
     * without GL, and the client has no one else to tell.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
}
