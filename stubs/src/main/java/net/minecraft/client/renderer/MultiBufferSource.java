// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: one vertex writer per
// render type. The buffer source counts the vertices written and prints a line per batch.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Batch> batches = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Batches are matched by RenderType equality, so two RenderType instances with the
            // same name share one vertex counter.
            return batches.computeIfAbsent(renderType, ignored -> new Batch());
        }

        public void endBatch() {
            batches.keySet().forEach(this::endBatch);
        }

        public void endBatch(RenderType renderType) {
            Batch batch = batches.get(renderType);
            if (batch != null && batch.vertices > 0) {
                System.out.println("[client] draw " + renderType + ": " + batch.vertices + " vertices");
                batch.vertices = 0;
            }
        }

        private static final class Batch implements VertexConsumer {
            private int vertices;

            @Override
            public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                // Each addVertex call only raises the count; no position is transformed or stored,
                // unlike Minecraft's buffers, which write it into vertex memory.
                vertices++;
                return this;
            }

            @Override
            public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                vertices++;
                return this;
            }

            /**
             * Colour, UV, overlay, light and normal are dropped here, whereas Minecraft's buffers
             * write them into the vertex.
             */
            @Override
            public VertexConsumer setColor(float red, float green, float blue, float alpha) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setOverlay(int overlay) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int light) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        }
    }
}
