// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.RenderLayerParent: a renderer whose model layers attach to.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public interface RenderLayerParent<S extends EntityRenderState, M> {
    M getModel();
}
