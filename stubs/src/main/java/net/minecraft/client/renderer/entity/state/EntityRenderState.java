// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.state.EntityRenderState: what an entity renderer reads in its submit pass.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    /** Network id of the entity this state was extracted from. */
    public int id;
    public double x;
    public double y;
    public double z;
    /** Packed block and sky light at the entity. */
    public int lightCoords = 0x00F000F0;
}
