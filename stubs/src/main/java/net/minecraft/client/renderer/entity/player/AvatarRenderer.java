// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.player.AvatarRenderer: the player renderer; Fabric's layer registration callback runs when it is made.
package net.minecraft.client.renderer.entity.player;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class AvatarRenderer extends LivingEntityRenderer<AvatarRenderState, PlayerModel> {

    @SuppressWarnings("unchecked")
    public AvatarRenderer(EntityRendererProvider.Context context) {
        super(new PlayerModel());
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(
                EntityType.PLAYER, this,
                new LivingEntityRenderLayerRegistrationCallback.RegistrationHelper() {
                    @Override
                    public <S extends LivingEntityRenderState, M>
                            void register(RenderLayer<S, M> layer) {
                        addLayer((RenderLayer<AvatarRenderState, PlayerModel>) (RenderLayer<?, ?>) layer);
                    }
                },
                context);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    public void extractRenderState(Player player, AvatarRenderState state, float partialTick) {
        // Only id and position are copied; the game also fills rotations and light.
        state.id = player.getId();
        state.x = player.getX();
        state.y = player.getY();
        state.z = player.getZ();
    }
}
