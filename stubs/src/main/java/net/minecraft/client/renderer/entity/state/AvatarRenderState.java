// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.state.AvatarRenderState: render state of a player-like entity.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
}
