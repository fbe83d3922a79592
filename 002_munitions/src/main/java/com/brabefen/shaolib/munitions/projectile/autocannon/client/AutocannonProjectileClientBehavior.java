/*
 * Drives the client side of one autocannon munition type. Each tick it advances flying
 * projectiles, starts a flyby sound and emits flight particles; each frame it draws either a
 * camera-facing billboard or a stretched tracer box. Behaviour branches on the projectile's
 * fuzed-shell STATE and embedded flag: embedded projectiles follow the body they are stuck in and
 * lose their sound, while other non-flying ones only lose their sound. The per-projectile
 * MunitionClientState holds the active sound, so it is started once and stopped on landing or
 * removal. Visuals come from the AutocannonClientSpec, and munition values such as the default
 * tracer flag come from the property resolver.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueryServices;
import com.brabefen.shaolib.api.projectile.render.ProjectileBodyRenderQueryServices;
import com.brabefen.shaolib.munitions.config.properties.AutocannonMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.client.ProjectileFlyingSoundInstance;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehavior;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import java.util.Objects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;

public final class AutocannonProjectileClientBehavior<P extends AutocannonMunitionProperties> implements ClientProjectileBehavior<MunitionClientState> {
    /**
     * Caps the drawn tracer: a 12-block segment between frames still renders as an 8-block streak.
     */
    private static final double MAX_TRACER_LENGTH = 8.0d;
    /**
     * A squared length below 1.0e-6 (a length under 0.001) draws no tracer, which avoids orienting
     * along a near-zero vector.
     */
    private static final double MIN_TRACER_LENGTH_SQR = 1.0e-6d;

    private final MunitionPropertyResolver<P> propertyResolver;
    private final AutocannonClientSpec<P> spec;
    private final RenderType billboardRenderType;
    private final RenderType tracerRenderType;

    /**
     * Uses the configured resolver for the given property type.
     */
    public AutocannonProjectileClientBehavior(MunitionPropertyType<P> propertyType, AutocannonClientSpec<P> spec) {
        this(MunitionPropertyResolver.configured(propertyType), spec);
    }

    public AutocannonProjectileClientBehavior(MunitionPropertyResolver<P> propertyResolver, AutocannonClientSpec<P> spec) {
        this.propertyResolver = Objects.requireNonNull(propertyResolver, "propertyResolver");
        this.spec = spec;
        // Both render types are built once here and reused every frame. The billboard uses cutout
        // without culling, so the quad stays visible from either side; the tracer uses translucent
        // blending on a plain color texture so the vertex colors and alpha show through.
        this.billboardRenderType = RenderType.entityCutoutNoCull(spec.billboardTexture());
        this.tracerRenderType = RenderType.entityTranslucentCull(ResourceLocations.COLOR_TEXTURE);
    }

    @Override
    public MunitionClientState createState(ClientProjectileContext context, ProjectileInstance projectile) {
        return new MunitionClientState();
    }

    @Override
    public void tick(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        if (isEmbedded(projectile)) {
            state.stopFlyingSound();
            followEmbedded(context, projectile);
            return;
        }
        if (!isFlying(projectile)) {
            state.stopFlyingSound();
            return;
        }
        projectile.type().motionModel().integrate(projectile, 1.0d);
        P properties = properties(projectile);
        ensureFlyingSound(context, projectile, state, properties);
        spec.flightParticles().emit(context, projectile, state, properties);
    }

    @Override
    public void render(ClientProjectileRenderContext context, ProjectileInstance projectile, MunitionClientState state) {
        // A tracer is drawn when either the projectile's own TRACER flag or the munition's
        // defaultTracer setting is set. Otherwise a billboard is drawn.
        if (projectile.get(FuzedShellData.TRACER) || properties(projectile).autocannon().defaultTracer()) {
            renderTracer(context, projectile);
        } else {
            renderBillboard(context, projectile);
        }
    }

    @Override
    public void onRemove(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state, String reason) {
        // Runs for any removal reason, so a sound never outlives its projectile.
        state.stopFlyingSound();
    }

    private void ensureFlyingSound(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state, P properties) {
        // At most one sound is active per projectile. Without this guard a new sound would be
        // started every tick.
        if (state.hasActiveFlyingSound()) {
            return;
        }
        LocalPlayer player = context.minecraft().player;
        // No local player means no listener to attach the sound to, so the attempt is skipped and
        // retried on the next tick.
        if (player == null) {
            return;
        }
        spec.flyingSound().create(context, projectile, state, properties).ifPresent(settings -> {
            // The instance receives a flying check for this projectile along with the level's
            // random source. The state keeps the instance so the tick and removal paths can stop
            // it.
            ProjectileFlyingSoundInstance instance = new ProjectileFlyingSoundInstance(
                    player,
                    projectile,
                    settings,
                    () -> isFlying(projectile),
                    context.level().random
            );
            context.minecraft().getSoundManager().play(instance);
            state.playFlyingSound(instance);
        });
    }

    private void renderBillboard(ClientProjectileRenderContext context, ProjectileInstance projectile) {
        Vec3 position = renderPosition(context, projectile);
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        // Positions are made camera-relative before drawing, as the pose stack expects.
        poseStack.translate(
                position.x - context.cameraPosition().x,
                position.y - context.cameraPosition().y,
                position.z - context.cameraPosition().z
        );
        poseStack.scale(spec.billboardScale(), spec.billboardScale(), spec.billboardScale());
        // Rotating by the camera orientation keeps the quad facing the viewer. The extra
        // 180-degree yaw turns its front side toward the camera.
        poseStack.mulPose(context.minecraft().getEntityRenderDispatcher().cameraOrientation());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        VertexConsumer vertices = context.bufferSource().getBuffer(billboardRenderType);
        // Light is sampled at the block containing the projectile, so a billboard in shadow is
        // drawn dark.
        int light = LevelRenderer.getLightColor(context.level(), BlockPos.containing(position));
        // The unit quad spans -0.5 to 0.5 before scaling, so scale 0.5 gives a half-block sprite.
        // V runs from 1 at the bottom to 0 at the top to keep the texture upright.
        vertexTextured(vertices, matrix, light, -0.5f, -0.5f, 0, 1);
        vertexTextured(vertices, matrix, light, 0.5f, -0.5f, 1, 1);
        vertexTextured(vertices, matrix, light, 0.5f, 0.5f, 1, 0);
        vertexTextured(vertices, matrix, light, -0.5f, 0.5f, 0, 0);
        poseStack.popPose();
    }

    private void renderTracer(ClientProjectileRenderContext context, ProjectileInstance projectile) {
        // A tracer only makes sense while moving, so non-flying projectiles fall back to the
        // billboard.
        if (!isFlying(projectile)) {
            renderBillboard(context, projectile);
            return;
        }
        Vec3 position = renderPosition(context, projectile);
        // The segment runs from the last tick position to the interpolated render position, so the
        // streak grows within a tick and is capped by MAX_TRACER_LENGTH.
        Vec3 segment = position.subtract(projectile.previousPosition());
        if (segment.lengthSqr() < MIN_TRACER_LENGTH_SQR) {
            return;
        }
        double length = Math.min(segment.length(), MAX_TRACER_LENGTH);
        Quaterniond orientation = MunitionProjectileUtil.orientationFromVelocity(segment);
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        poseStack.translate(
                position.x - context.cameraPosition().x,
                position.y - context.cameraPosition().y,
                position.z - context.cameraPosition().z
        );
        poseStack.mulPose(new Quaternionf((float) orientation.x, (float) orientation.y, (float) orientation.z, (float) orientation.w));
        PoseStack.Pose pose = poseStack.last();
        VertexConsumer vertices = context.bufferSource().getBuffer(tracerRenderType);
        // Both boxes share one buffer and pose. The glow box is 1.5 times wider: with thickness
        // 0.0625 the core spans 0.125 across and the glow spans 0.1875.
        renderBox(vertices, pose.pose(), spec.tracerCoreColor(), (float) length, spec.tracerThickness());
        renderBox(vertices, pose.pose(), spec.tracerGlowColor(), (float) length, spec.tracerThickness() * 1.5f);
        poseStack.popPose();
    }

    private P properties(ProjectileInstance projectile) {
        return propertyResolver.resolve(projectile);
    }

    private static boolean isFlying(ProjectileInstance projectile) {
        // Requires a flying STATE and no embedding by either the STATE value or the instance flag.
        return FuzedShellData.isFlyingState(projectile.get(FuzedShellData.STATE)) && !isEmbedded(projectile);
    }

    // State 6 marks an embedded shell
    private static boolean isEmbedded(ProjectileInstance projectile) {
        // Either signal counts, so a projectile flagged embedded by the instance is treated as
        // embedded whatever its STATE.
        return projectile.get(FuzedShellData.STATE) == FuzedShellData.STATE_EMBEDDED || projectile.isEmbedded();
    }

    private static void followEmbedded(ClientProjectileContext context, ProjectileInstance projectile) {
        // Position and velocity are taken independently from the body query; when either is
        // absent, that value is left as it was.
        projectile.embeddedWorldPosition(context.level(), ProjectileBodyQueryServices.get()).ifPresent(projectile::setPosition);
        projectile.embeddedWorldVelocity(context.level(), ProjectileBodyQueryServices.get()).ifPresent(projectile::setVelocity);
    }

    private static Vec3 renderPosition(ClientProjectileRenderContext context, ProjectileInstance projectile) {
        // Embedded projectiles prefer the body-relative render position and fall back to plain
        // interpolation when none is available.
        if (!projectile.isEmbedded()) {
            return projectile.interpolatedPosition(context.partialTicks());
        }
        return projectile.embeddedRenderPosition(context.level(), ProjectileBodyRenderQueryServices.get(), context.partialTicks())
                .orElseGet(() -> projectile.interpolatedPosition(context.partialTicks()));
    }

    private static void vertexTextured(VertexConsumer vertices, Matrix4f matrix, int packedLight, float x, float y, int u, int v) {
        // White vertex color leaves the texture unchanged, and the fixed upward normal matches the
        // quad being turned toward the camera.
        vertices.addVertex(matrix, x, y, 0.0f)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(0.0f, 1.0f, 0.0f);
    }

    /**
     * Draws a box with a square cross-section 2 × thickness wide, running along local z from
     * -length to 0. Its front end therefore sits at the render position and it trails back along
     * the orientation built from the segment.
     */
    private static void renderBox(VertexConsumer vertices, Matrix4f matrix, int color, float length, float thickness) {
        float minX = -thickness;
        float minY = -thickness;
        float minZ = -length;
        float maxX = thickness;
        float maxY = thickness;
        float maxZ = 0.0f;
        quad(vertices, matrix, color, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ);
        quad(vertices, matrix, color, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ);
        quad(vertices, matrix, color, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ);
        quad(vertices, matrix, color, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ);
        quad(vertices, matrix, color, maxX, minY, maxZ, minX, minY, maxZ, minX, minY, minZ, maxX, minY, minZ);
        quad(vertices, matrix, color, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ);
    }

    private static void quad(VertexConsumer vertices, Matrix4f matrix, int color, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4) {
        vertexColored(vertices, matrix, color, x1, y1, z1);
        vertexColored(vertices, matrix, color, x2, y2, z2);
        vertexColored(vertices, matrix, color, x3, y3, z3);
        vertexColored(vertices, matrix, color, x4, y4, z4);
    }

    private static void vertexColored(VertexConsumer vertices, Matrix4f matrix, int color, float x, float y, float z) {
        // The color is read as ARGB, with the unsigned shift extracting alpha from the top byte.
        // The fixed packed light of 0xF000F0 is full brightness, so tracers ignore world lighting.
        vertices.addVertex(matrix, x, y, z)
                .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >>> 24) & 0xFF)
                .setUv(0.0f, 0.0f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0.0f, 1.0f, 0.0f);
    }

    private static final class ResourceLocations {
        private static final ResourceLocation COLOR_TEXTURE = ResourceLocation.fromNamespaceAndPath("createbigcannons", "textures/entity/color.png");
    }
}
