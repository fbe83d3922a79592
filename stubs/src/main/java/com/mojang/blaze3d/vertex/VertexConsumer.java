// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: the vertex calls the project
// makes; nothing is rendered.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
