/*
 * Draws a display block as one flat textured quad showing a stream track's video, in two steps.
 * extractRenderState copies the block entity's settings into a DisplayBlockRenderState. submit
 * then uses only that snapshot: it looks up the track's texture, applies yaw, pitch and offset
 * transforms, and emits a four-vertex quad scaled to the display size.
 */
package com.dorlalix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorlalix.block.DisplayBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class DisplayBlockRenderer implements BlockEntityRenderer<DisplayBlockEntity, DisplayBlockRenderState> {

    /**
     * The provider context is not used.
     */
    public DisplayBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public DisplayBlockRenderState createRenderState() {
        return new DisplayBlockRenderState();
    }

    @Override
    public void extractRenderState(DisplayBlockEntity be, DisplayBlockRenderState state,
                                   float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay crumbling) {
        // The base fields are filled first, then each display setting is copied, so submit never
        // touches the block entity itself.
        BlockEntityRenderState.extractBase(be, state, crumbling);
        state.boundTrackId = be.getBoundTrackId();
        state.isMaster = be.isMaster();
        state.displayWidth = be.getDisplayWidth();
        state.displayHeight = be.getDisplayHeight();
        state.brightness = be.getBrightness();
        state.opacity = be.getOpacity();
        state.rotation = be.getRotation();
        state.pitch = be.getPitch();
        state.projectionDistance = be.getProjectionDistance();
        state.horizontalOffset = be.getHorizontalOffset();
    }

    @Override
    public void submit(DisplayBlockRenderState state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        // Only the master block of a display with a bound track draws the quad; every other block
        // draws nothing.
        if (state.boundTrackId == null || !state.isMaster) return;

        int texId = StreamTextureManager.getTexture(state.boundTrackId);
        // -1 means no texture exists yet for this track, so nothing is drawn until the first frame
        // arrives.
        if (texId == -1) return;

        // Make sure the track's texture is available under its Identifier.
        StreamGlTexture.ensureRegistered(
            state.boundTrackId, texId,
            StreamTextureManager.getTextureWidth(state.boundTrackId),
            StreamTextureManager.getTextureHeight(state.boundTrackId));

        Identifier texLocation = StreamGlTexture.locationFor(state.boundTrackId);
        // The track's dynamic texture Identifier is wrapped in the text render type for the quad.
        RenderType renderType = RenderTypes.text(texLocation);

        poseStack.pushPose();

        // Rotation: horizontal yaw around block center
        if (state.rotation != 0) {
            // Translating to the block's horizontal centre, rotating, and translating back makes
            // the yaw pivot on the block's vertical centre line instead of its corner.
            poseStack.translate(0.5, 0, 0.5);
            poseStack.mulPose(Axis.YP.rotationDegrees(-state.rotation));
            poseStack.translate(-0.5, 0, -0.5);
        }

        // Pitch: vertical pitch around block center
        if (state.pitch != 0) {
            // The pitch pivots on a horizontal line at half height on the z=0 plane; the x shift
            // does not affect a rotation about the X axis.
            poseStack.translate(0.5, 0.5, 0.0);
            poseStack.mulPose(Axis.XP.rotationDegrees(state.pitch));
            poseStack.translate(-0.5, -0.5, 0.0);
        }

        // Horizontal offset (left/right in block coords) and projection distance
        poseStack.translate(state.horizontalOffset, 0.0f, -state.projectionDistance);

        // Brightness scales all three colour channels equally, and the values are clamped to
        // 0..255. For example, brightness 0.5 and opacity 1.0 give r=127 and a=255, so the colour
        // is 0xFF7F7F7F, a half-dark tint.
        int r = Math.min(255, Math.max(0, (int)(state.brightness * 255)));
        int a = Math.min(255, Math.max(0, (int)(state.opacity * 255)));
        int color = (a << 24) | (r << 16) | (r << 8) | r;
        int dw = state.displayWidth;
        int dh = state.displayHeight;
        // Packed light value for full block and sky light, so the screen does not darken with the
        // world's lighting.
        final int light = 0x00F000F0;

        // The quad spans dw by dh blocks in the x-y plane. The offset and distance translation
        // above is applied after the rotations, so it moves the quad along the rotated axes.
        collector.submitCustomGeometry(poseStack, renderType, (pose, vc) -> {
            Matrix4f m = pose.pose();
            // UV (0,1)=bottom-left, (1,1)=bottom-right, (1,0)=top-right, (0,0)=top-left
            vc.addVertex(m, 0,  0,  0).setColor(color).setUv(0, 1).setLight(light);
            vc.addVertex(m, dw, 0,  0).setColor(color).setUv(1, 1).setLight(light);
            vc.addVertex(m, dw, dh, 0).setColor(color).setUv(1, 0).setLight(light);
            vc.addVertex(m, 0,  dh, 0).setColor(color).setUv(0, 0).setLight(light);
        });

        // Popping restores the pose stack for the next renderer; every push in this method has a
        // matching pop.
        poseStack.popPose();
    }

    public boolean shouldRenderOffScreen() {
        // Always render, even when the block itself is off screen.
        return true;
    }

    public int getViewDistance() {
        // Returned as the distance this renderer reports for drawing the block entity.
        return 80;
    }
}
