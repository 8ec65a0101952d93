// Stand-in for Minecraft 26.1's net.minecraft.world.level.Level: block states, block entities, entities and game time of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    private final String dimension;
    private final boolean clientSide;
    protected final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private long gameTime;

    protected record ScheduledTick(BlockPos pos, Block block, long dueTime) {}

    protected Level(String dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public String dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }
    protected void advanceGameTime() { gameTime++; }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public Iterable<BlockEntity> blockEntities() { return blockEntities.values(); }

    /** Every block that is not air, by position (read-only view). */
    public Map<BlockPos, BlockState> getBlockStates() { return Collections.unmodifiableMap(blocks); }

    /** Puts a state at pos, creating, keeping or removing the block entity as the block asks. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (state.is(Blocks.AIR)) blocks.remove(pos); else blocks.put(pos, state);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && (!old.getBlock().equals(state.getBlock()) || !(state.getBlock() instanceof EntityBlock))) {
            blockEntities.remove(pos);
            existing = null;
        }
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            blockEntities.put(pos, created);
            created.setLevel(this);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        boolean set = setBlock(pos, state, 3);
        sendBlockUpdated(pos, old, state, 3);
        return set;
    }

    /** Tells the clients that see this level about the block and its entity at pos. */
    public abstract void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags);

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        synchronized (scheduledTicks) {
            scheduledTicks.add(new ScheduledTick(pos, block, gameTime + delay));
        }
    }

    public void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }


    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }
}
