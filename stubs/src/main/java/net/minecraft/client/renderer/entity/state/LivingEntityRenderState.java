// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: adds the head rotation that layers receive.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float yRot;
    public float xRot;
}
