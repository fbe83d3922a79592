/*
 * Draws each pellet on the client as one textured quad that faces the camera. The texture and size
 * come from a PelletClientSpec, and the render type is built once in the constructor. Each frame,
 * render places the quad at the interpolated position relative to the camera, scales it, turns it
 * toward the camera, and writes four lit vertices.
 */
package com.brabefen.shaolib.munitions.projectile.pellet.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehavior;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CbcPelletClientBehavior
    implements ClientProjectileBehavior<MunitionClientState> {

    /**
     * The default texture is the shrapnel texture in the createbigcannons namespace.
     */
    public static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "createbigcannons",
        "textures/entity/shrapnel.png"
    );

    private final float scale;
    private final RenderType renderType;

    protected CbcPelletClientBehavior(float scale) {
        this(new PelletClientSpec(DEFAULT_TEXTURE, scale));
    }

    public CbcPelletClientBehavior(PelletClientSpec spec) {
        this.scale = spec.scale();
        // The render type is made once for each instance and reused on every frame.
        this.renderType = RenderType.entityCutoutNoCull(spec.texture());
    }

    @Override
    public MunitionClientState createState(
        ClientProjectileContext context,
        ProjectileInstance projectile
    ) {
        return new MunitionClientState();
    }

    @Override
    public void render(
        ClientProjectileRenderContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
        // The interpolated position is made relative to the camera, because the pose stack works
        // in camera-relative space.
        Vec3 position = projectile.interpolatedPosition(context.partialTicks());
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        poseStack.translate(
            position.x - context.cameraPosition().x,
            position.y - context.cameraPosition().y,
            position.z - context.cameraPosition().z
        );
        poseStack.scale(this.scale, this.scale, this.scale);
        // The quad turns to the camera's orientation and then 180 degrees about Y, so that its
        // front faces the viewer.
        poseStack.mulPose(context.minecraft().getEntityRenderDispatcher().cameraOrientation());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));

        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        VertexConsumer vertices = context.bufferSource().getBuffer(this.renderType);
        // Light is sampled at the block containing the pellet, and the same value is used for all
        // four vertices.
        int light = LevelRenderer.getLightColor(context.level(), BlockPos.containing(position));
        vertex(vertices, matrix, light, 0.0F, 0, 0, 1);
        vertex(vertices, matrix, light, 1.0F, 0, 1, 1);
        vertex(vertices, matrix, light, 1.0F, 1, 1, 0);
        vertex(vertices, matrix, light, 0.0F, 1, 0, 0);
        poseStack.popPose();
    }

    private static void vertex(
        VertexConsumer vertices,
        Matrix4f matrix,
        int packedLight,
        float x,
        int y,
        int u,
        int v
    ) {
        // The x range 0 to 1 becomes -0.5 to 0.5, and the y range 0 to 1 becomes -0.25 to 0.75, so
        // the quad is centred across the position with a quarter below it. At the current scale, v
        // runs opposite to y, so the bottom vertices take v 1.
        vertices.addVertex(matrix, x - 0.5F, y - 0.25F, 0.0F)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(packedLight)
            .setNormal(0.0F, 1.0F, 0.0F);
    }
}
