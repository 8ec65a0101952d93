/*
 * Writes a display block entity's settings as named keys into a ValueOutput and reads them back
 * from a ValueInput, casting the untyped arguments that the adapter interface passes in. Save
 * writes the current values as they are, while load repairs what it reads: missing keys get
 * defaults, sizes get a floor, out-of-range brightness and opacity reset to 1.0, and the
 * projection values are clamped. Both methods must use the same key strings, or a renamed key on
 * one side silently drops that setting on reload.
 */
package com.dorlalix.compat.v26_1;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Version adapter for Minecraft 26.1 API.
 */
public class VersionAdapterImpl implements DorlaLixVersionAdapter {

    @Override
    public Identifier createId(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    @Override
    public void saveDisplayBlockData(DisplayBlockEntity be, Object output) {
        // The cast throws ClassCastException if the caller passes anything other than a
        // ValueOutput.
        ValueOutput out = (ValueOutput) output;

        // Playback binding
        if (be.getBoundTrackId() != null) {
            // No key is written when no track is bound, so on load the entity keeps whatever track
            // value it already has.
            out.putString("BoundTrackId", be.getBoundTrackId());
        }

        // Multiblock state
        BlockPos masterPos = be.getMasterPos();
        // The master position is stored as three separate ints; load rebuilds it only when MasterX
        // is present.
        out.putInt("MasterX", masterPos.getX());
        out.putInt("MasterY", masterPos.getY());
        out.putInt("MasterZ", masterPos.getZ());

        // Display rendering settings
        out.putInt("DisplayWidth", be.getDisplayWidth());
        out.putInt("DisplayHeight", be.getDisplayHeight());
        out.putFloat("Brightness", be.getBrightness());
        out.putFloat("Opacity", be.getOpacity());

        // Audio settings
        out.putString("AudioMode", be.getAudioMode().name());

        // Multiblock auto-discovery
        out.putBoolean("AutoConnect", be.isAutoConnect());

        // Screen rotation
        out.putInt("Rotation", be.getRotation());

        // Screen projection
        out.putInt("ProjectionDistance", be.getProjectionDistance());
        out.putInt("HorizontalOffset", be.getHorizontalOffset());
        out.putInt("Pitch", be.getPitch());
    }

    @Override
    public void loadDisplayBlockData(DisplayBlockEntity be, Object input) {
        ValueInput in = (ValueInput) input;

        // Playback binding
        in.getString("BoundTrackId").ifPresent(be::directSetBoundTrackId);

        // Multiblock state
        in.getInt("MasterX").ifPresent(mx -> {
            // Y and Z default to 0 if they are missing while MasterX exists.
            int my = in.getIntOr("MasterY", 0);
            int mz = in.getIntOr("MasterZ", 0);
            be.directSetMasterPos(new BlockPos(mx, my, mz));
        });

        // Display rendering settings with null safety
        int loadedWidth = in.getIntOr("DisplayWidth", 5);
        int loadedHeight = in.getIntOr("DisplayHeight", 3);
        // Width and height are floored at 1, so a stored 0 or negative loads as 1, and missing
        // keys give a 5 by 3 display.
        be.directSetDisplayWidth(loadedWidth < 1 ? 1 : loadedWidth);
        be.directSetDisplayHeight(loadedHeight < 1 ? 1 : loadedHeight);

        float brightness = in.getFloatOr("Brightness", 1.0f);
        // A brightness below 0.5 is reset to 1.0 rather than raised to 0.5: a stored 0.3 loads as
        // 1.0, and 0.5 stays 0.5.
        if (brightness < 0.5f) brightness = 1.0f;
        be.directSetBrightness(brightness);

        float opacity = in.getFloatOr("Opacity", 1.0f);
        // Zero or negative opacity resets to fully opaque 1.0.
        if (opacity <= 0.0f) opacity = 1.0f;
        be.directSetOpacity(opacity);

        // Audio settings
        in.getString("AudioMode").ifPresent(mode -> {
            try {
                // valueOf needs an exact constant name; an unknown name falls back to POSITIONAL,
                // and a missing key leaves the current mode.
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.valueOf(mode));
            } catch (IllegalArgumentException e) {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.POSITIONAL);
            }
        });

        // Multiblock auto-discovery
        be.directSetAutoConnect(in.getBooleanOr("AutoConnect", true));

        // Screen rotation
        be.directSetRotation(in.getIntOr("Rotation", 0));

        // Screen projection
        be.directSetProjectionDistance(Math.clamp(in.getIntOr("ProjectionDistance", 1), -16, 16));
        // Math.clamp bounds the offsets to -16..16 and pitch to -90..90, so a stored 40 loads as
        // 16 and a pitch of -120 loads as -90.
        be.directSetHorizontalOffset(Math.clamp(in.getIntOr("HorizontalOffset", 0), -16, 16));
        be.directSetPitch(Math.clamp(in.getIntOr("Pitch", 0), -90, 90));
    }
}
