/*
 * Draws a webcam billboard beside a player as a render layer. For the local player, submit uses
 * its own camera track, but only in a detached camera view with the camera on. For any other
 * player, it uses the "camera-" track of a visible streamer whose UUID matches the rendered
 * entity. It sizes the quad from the dimensions StreamTextureManager reports, moves it by the
 * configured position and submits one textured quad.
 */
package com.dorlalix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebcamBillboardFeature extends RenderLayer<AvatarRenderState, PlayerModel> {

    private static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix");
    private static int debugCounter = 0;

    public WebcamBillboardFeature(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector,
                       int packedLight, AvatarRenderState renderState, float yRot, float xRot) {
        Minecraft client = Minecraft.getInstance();

        // Stays -1, meaning nothing is drawn, unless StreamTextureManager has an entry for the
        // chosen track.
        int texId = -1;
        String trackId = null;

        // The render state carries only the entity id, so remote players are resolved to a UUID
        // through the level.
        int entityId = renderState.id;
        boolean isLocalPlayer = client.player != null && client.player.getId() == entityId;

        UUID playerUuid = null;

        if (isLocalPlayer) {
            playerUuid = client.player.getUUID();
            // Only show the local player's own billboard in third-person view
            var camera = client.gameRenderer.getMainCamera();
            if (!camera.isDetached()) {
                return;
            }

            if (!DorlaLixClientState.isCameraOn()) return;

            trackId = DorlaLixClientState.getLocalCameraTrackId();
            if (trackId != null) {
                texId = StreamTextureManager.getTexture(trackId);
            }
        } else if (client.level != null) {
            Entity entity = client.level.getEntity(entityId);
            if (entity != null) {
                playerUuid = entity.getUUID();
            }

            if (playerUuid != null) {
                // The first streamer with a matching UUID wins; no match leaves texId at -1.
                for (DorlaLixClientState.VisibleStreamer streamer : DorlaLixClientState.getVisibleStreamers()) {
                    if (streamer.uuid().equals(playerUuid)) {
                        trackId = "camera-" + streamer.uuid();
                        texId = StreamTextureManager.getTexture(trackId);
                        break;
                    }
                }
            }
        }

        if (texId == -1 || trackId == null) return;

        int texW = StreamTextureManager.getTextureWidth(trackId);
        int texH = StreamTextureManager.getTextureHeight(trackId);
        // The height keeps the frame's aspect ratio: 1280x720 gives 0.8*720/1280 = 0.45. A 16:9
        // frame is assumed when no size is known yet.
        float billboardHeight = (texW > 0 && texH > 0) ? BILLBOARD_WIDTH * texH / texW : BILLBOARD_WIDTH * 9 / 16;

        StreamGlTexture.ensureRegistered(trackId, texId, texW, texH);
        Identifier texLocation = StreamGlTexture.locationFor(trackId);

        debugCounter++;
        if (debugCounter % 300 == 0) {
            LOGGER.info("[DorlaLix] FeatureRenderer billboard texId={}", texId);
        }

        poseStack.pushPose();

        DorlaLixClientConfig.WebcamPosition position = DorlaLixClientConfig.getWebcamPosition();

        // Applied before the rotation, so it shifts along the unrotated Y axis: ABOVE by -1.45,
        // the side and center positions by -0.35, any other position not at all.
        switch (position) {
            case ABOVE -> poseStack.translate(0, -1.45d, 0);
            case LEFT, RIGHT, CENTER -> poseStack.translate(0, -0.35d, 0);
            default -> {}
        }
        // Turns the pose by the body yaw plus 180 degrees, so the offsets that follow are measured
        // in the player's facing frame and turn with the player.
        poseStack.mulPose(Axis.YP.rotationDegrees(yRot + 180));
        switch (position) {
            // LEFT and RIGHT shift 0.9 units to opposite sides and CENTER 0.45 along Z, each
            // staying on the same side of the player as it turns.
            case LEFT -> poseStack.translate(0.9d, 0, 0);
            case RIGHT -> poseStack.translate(-0.9d, 0, 0);
            case CENTER -> poseStack.translate(0, 0, 0.45d);
            default -> {}
        }

        float halfW = BILLBOARD_WIDTH / 2.0f;
        float halfH = billboardHeight / 2.0f;
        // A fixed light value replaces packedLight, so brightness does not follow the light around
        // the player.
        int light = 15728880;

        // U is mirrored so the image reads correctly from the viewer's side
        RenderType renderType = RenderTypes.text(texLocation);
        // Four corners centered on the pose origin at Z=0; a 1280x720 frame spans x from -0.4 to
        // 0.4 and y from -0.225 to 0.225.
        collector.submitCustomGeometry(poseStack, renderType, (poseEntry, consumer) -> {
            var m = poseEntry.pose();
            consumer.addVertex(m, -halfW, -halfH, 0).setColor(255, 255, 255, 255).setUv(1, 0).setLight(light);
            consumer.addVertex(m, halfW, -halfH, 0).setColor(255, 255, 255, 255).setUv(0, 0).setLight(light);
            consumer.addVertex(m, halfW, halfH, 0).setColor(255, 255, 255, 255).setUv(0, 1).setLight(light);
            consumer.addVertex(m, -halfW, halfH, 0).setColor(255, 255, 255, 255).setUv(1, 1).setLight(light);
        });

        // Restores the pose so later layers are not shifted or rotated.
        poseStack.popPose();
    }

    /**
     * Width in model units; the height is derived from it and the frame's aspect ratio.
     */
    private static final float BILLBOARD_WIDTH = 0.8f;
}
