// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.entity.EntityRendererProvider: only its Context, handed to renderers at creation.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider {
    /** What entity renderers get at creation; the stand-in has no models or atlases to hand over. */
    final class Context {
        public Context() {}
    }
}
