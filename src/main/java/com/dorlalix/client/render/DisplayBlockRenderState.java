/*
 * Per-frame snapshot of a display block's settings, filled by the renderer's extract step and read
 * when its textured quad is submitted.
 */
package com.dorlalix.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public class DisplayBlockRenderState extends BlockEntityRenderState {
    public String boundTrackId;
    public boolean isMaster;
    public int displayWidth;
    public int displayHeight;
    public float brightness;
    public float opacity;
    // 3D placement tweaks
    public int rotation;
    public int pitch;
    public int projectionDistance;
    public int horizontalOffset;
}
