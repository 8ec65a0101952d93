// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.texture.AbstractTexture: a texture the texture manager can hold and close.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public abstract void close();
}
