// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.rendertype.RenderType: a named way of drawing, bound to one texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {}
