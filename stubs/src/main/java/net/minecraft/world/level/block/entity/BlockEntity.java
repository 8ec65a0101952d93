// Stand-in for Minecraft 26.1's net.minecraft.world.level.block.entity.BlockEntity: data stored with a block, saved through ValueOutput and loaded through ValueInput.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    private boolean changed;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    /** Marks the entity as needing a save. */
    public void setChanged() { this.changed = true; }

    public boolean isChanged() { return changed; }

    protected void saveAdditional(ValueOutput output) {
        // The base entity stores nothing of its own.
    }

    protected void loadAdditional(ValueInput input) {
        // The base entity reads nothing of its own.
    }

    /** Everything the entity saves, as the world file keeps it. */
    public final CompoundTag saveCustomOnly() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(TagValueOutput.create(tag));
        changed = false;
        return tag;
    }

    /** Reads saved data or an update tag back into the entity. */
    public final void loadCustomOnly(CompoundTag tag) {
        loadAdditional(TagValueInput.create(tag));
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
}
