// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.SubmitNodeCollector: collects what a frame submits; here it records the vertices instead of drawing them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    /** One finished vertex: position after the pose, ARGB color, texture coordinates, packed light. */
    public record Vertex(float x, float y, float z, int color, float u, float v, int light) {}

    /** The vertices one custom-geometry submission produced, with its render type. */
    public record Submission(RenderType renderType, List<Vertex> vertices) {}

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    private final List<Submission> submissions = new ArrayList<>();

    /** Runs the renderer against a copy of the current pose and keeps the vertices it emits. */
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        Recorder recorder = new Recorder();
        // Runs at once; the game keeps the renderer for later.
        renderer.render(poseStack.last().copy(), recorder);
        recorder.finish();
        submissions.add(new Submission(renderType, List.copyOf(recorder.vertices)));
    }

    public List<Submission> getSubmissions() { return submissions; }

    private static final class Recorder implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();
        private boolean started;
        private float x, y, z, u, v;
        private int color = 0xFFFFFFFF;
        private int light;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            finish();
            this.started = true;
            this.x = x;
            this.y = y;
            this.z = z;
            // Unset parts default to white, zero UV and light; the game's buffers reject missing
            // elements.
            this.color = 0xFFFFFFFF;
            this.u = 0;
            this.v = 0;
            this.light = 0;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            this.color = argb;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            this.light = packedLight;
            return this;
        }

        void finish() {
            if (started) vertices.add(new Vertex(x, y, z, color, u, v, light));
            started = false;
        }
    }
}
