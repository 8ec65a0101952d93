/*
 * Server-side state of a display block: the bound track, the master block it belongs to, screen
 * size, brightness, opacity, audio mode, rotation, projection offsets and pitch. The normal
 * setters clamp or snap their input and call setChanged so the change is saved, while the direct
 * setters write raw values with neither step. Saving and loading are delegated to the version
 * adapter, whereas the client update tag is built here from every field. A block that loads while
 * already streaming schedules a tick again.
 */
package com.dorlalix.block;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class DisplayBlockEntity extends BlockEntity {

    public enum AudioMode {
        POSITIONAL, GLOBAL, MUTED
    }

    /**
     * Null means no stream is bound; getUpdateTag then leaves out the BoundTrackId key.
     */
    private String boundTrackId = null;
    /**
     * Starts as the block's own position, which makes isMaster true until setMasterPos points
     * elsewhere.
     */
    private BlockPos masterPos;
    private int displayWidth = 5;
    private int displayHeight = 3;
    private float brightness = 1.0f;
    private float opacity = 1.0f;
    private AudioMode audioMode = AudioMode.POSITIONAL;
    private boolean autoConnect = true;
    private int rotation = 0; // 0, 90, 180, or 270 degrees

    private int projectionDistance = 1; // blocks in front, symmetric ±16
    private int horizontalOffset = 0;   // blocks left/right from center, symmetric ±16
    private int pitch = 0; // degrees, snapped to 15-degree increments, ±90

    public DisplayBlockEntity(BlockPos pos, BlockState state) {
        super(DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY, pos, state);
        this.masterPos = pos; // default to self as master
    }

    /* package */
    DisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.masterPos = pos;
    }

    // basic getters
    public String getBoundTrackId() { return boundTrackId; }
    public boolean isMaster() { return worldPosition.equals(masterPos); }
    public BlockPos getMasterPos() { return masterPos; }
    public int getDisplayWidth() { return displayWidth; }
    public int getDisplayHeight() { return displayHeight; }
    public float getBrightness() { return brightness; }
    public float getOpacity() { return opacity; }
    public AudioMode getAudioMode() { return audioMode; }
    public boolean isAutoConnect() { return autoConnect; }
    public int getRotation() { return rotation; }
    public int getProjectionDistance() { return projectionDistance; }
    public int getHorizontalOffset() { return horizontalOffset; }
    public int getPitch() { return pitch; }

    public void bindStream(String trackId) {
        this.boundTrackId = trackId;
        setChanged();
    }

    public void setDisplaySize(int width, int height) {
        // Each side is clamped to 1..50 on its own, so a request of 0 by 80 becomes 1 by 50.
        this.displayWidth = Math.clamp(width, 1, 50);
        this.displayHeight = Math.clamp(height, 1, 50);
        setChanged();
    }

    public void setBrightness(float brightness) {
        // The floor is 0.5, not 0, so this setter never dims below half: 0.2 becomes 0.5.
        this.brightness = Math.clamp(brightness, 0.5f, 1.0f);
        setChanged();
    }

    public void setOpacity(float opacity) {
        this.opacity = Math.clamp(opacity, 0.0f, 1.0f);
        setChanged();
    }

    public void setAudioMode(AudioMode mode) {
        this.audioMode = mode;
        setChanged();
    }

    public void setRotation(int degrees) {
        // Snaps to the nearest quarter turn and folds negatives into 0..270: -90 gives round(-1) =
        // -1, times 90 is -90, plus 360 gives 270; 450 gives 5 % 4 = 1, so 90; -45 rounds to 0.
        this.rotation = ((Math.round(degrees / 90.0f) % 4) * 90 + 360) % 360;
        setChanged();
    }

    public void setProjectionDistance(int distance) {
        this.projectionDistance = Math.clamp(distance, -16, 16);
        setChanged();
    }

    public void setHorizontalOffset(int offset) {
        this.horizontalOffset = Math.clamp(offset, -16, 16);
        setChanged();
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        setChanged();
    }

    public void setPitch(int degrees) {
        int clamped = Math.clamp(degrees, -90, 90);
        // Clamping happens before snapping, so the result stays within ±90: 50 gives round(3.33) =
        // 3, so 45; -8 gives round(-0.53) = -1, so -15; 120 clamps to 90.
        this.pitch = Math.round(clamped / 15.0f) * 15;
        setChanged();
    }

    public void setMasterPos(BlockPos pos) {
        this.masterPos = pos;
        setChanged();
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Restart the tick chain for blocks that are loaded while already streaming.
        if (!level.isClientSide()) {
            BlockState state = getBlockState();
            if (state.getValue(DisplayBlock.STREAMING)) {
                level.scheduleTick(worldPosition, state.getBlock(), 1);
            }
        }
    }

    // direct setters (no setChanged)
    public void directSetBoundTrackId(String trackId) { this.boundTrackId = trackId; }
    /**
     * Direct setters skip clamping and setChanged, so callers must pass values already in the
     * normal setters' ranges and mark the entity changed themselves if it has to be saved.
     */
    public void directSetMasterPos(BlockPos pos) { this.masterPos = pos; }
    public void directSetDisplayWidth(int w) { this.displayWidth = w; }
    public void directSetDisplayHeight(int h) { this.displayHeight = h; }
    public void directSetBrightness(float b) { this.brightness = b; }
    public void directSetOpacity(float o) { this.opacity = o; }
    public void directSetAudioMode(AudioMode mode) { this.audioMode = mode; }
    public void directSetAutoConnect(boolean ac) { this.autoConnect = ac; }
    public void directSetRotation(int r) { this.rotation = r; }
    public void directSetProjectionDistance(int d) { this.projectionDistance = d; }
    public void directSetHorizontalOffset(int o) { this.horizontalOffset = o; }
    public void directSetPitch(int p) { this.pitch = p; }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The on-disk field layout is decided by the version adapter, so saving and loading must
        // both go through it for values to round-trip.
        DorlaLixVersionAdapter.INSTANCE.saveDisplayBlockData(this, output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        DorlaLixVersionAdapter.INSTANCE.loadDisplayBlockData(this, input);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Builds on the base tag and adds every setting, so a client receives the full
        // configuration in one update.
        CompoundTag tag = super.getUpdateTag(registries);
        if (boundTrackId != null) {
            tag.putString("BoundTrackId", boundTrackId);
        }
        // The master position is split into three separate int keys rather than stored as one
        // value.
        tag.putInt("MasterX", masterPos.getX());
        tag.putInt("MasterY", masterPos.getY());
        tag.putInt("MasterZ", masterPos.getZ());
        tag.putInt("DisplayWidth", displayWidth);
        tag.putInt("DisplayHeight", displayHeight);
        tag.putFloat("Brightness", brightness);
        tag.putFloat("Opacity", opacity);
        // The audio mode is written by its enum constant name.
        tag.putString("AudioMode", audioMode.name());
        tag.putBoolean("AutoConnect", autoConnect);
        tag.putInt("Rotation", rotation);
        tag.putInt("ProjectionDistance", projectionDistance);
        tag.putInt("HorizontalOffset", horizontalOffset);
        tag.putInt("Pitch", pitch);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so any change to that tag also reaches
        // clients through this packet.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
