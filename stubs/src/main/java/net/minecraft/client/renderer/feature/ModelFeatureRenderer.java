// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.feature.ModelFeatureRenderer: only its block-breaking overlay record.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {}

    /** The crack overlay of a block being mined: stage 0..9. */
    public record CrumblingOverlay(int progress) {}
}
