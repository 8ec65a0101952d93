// Stand-in for Minecraft 26.1's com.mojang.blaze3d.vertex.VertexConsumer: receives vertices one attribute at a time.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    /** Starts a vertex at x, y, z in model space. */
    VertexConsumer addVertex(float x, float y, float z);

    /** Color as ARGB. */
    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    /** Packed block and sky light. */
    VertexConsumer setLight(int packedLight);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x(), p.y(), p.z());
    }

    default VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return setColor((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
    }
}
