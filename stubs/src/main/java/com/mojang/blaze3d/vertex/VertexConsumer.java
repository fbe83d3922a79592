// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: the vertex calls the project
// makes; nothing is rendered.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    /**
     * Colour channels 0..255.
     */
    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    /**
     * Packed overlay texture coordinates, e.g. OverlayTexture.NO_OVERLAY.
     */
    VertexConsumer setOverlay(int overlay);

    /**
     * Packed block and sky light, e.g. 0xF000F0 for full light.
     */
    VertexConsumer setLight(int light);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setNormal(float x, float y, float z);
}
