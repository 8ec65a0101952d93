// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.RenderPipelines: the named pipelines the mod draws with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    /** Textured GUI quads (blits). */
    public static final RenderPipeline GUI_TEXTURED =
            new RenderPipeline(Identifier.fromNamespaceAndPath("minecraft", "pipeline/gui_textured"));

    private RenderPipelines() {}
}
