// Stand-in for Minecraft 26.1's com.mojang.blaze3d.pipeline.RenderPipeline: a named drawing setup (no shaders here).
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location) {
    @Override
    public String toString() { return location.toString(); }
}
