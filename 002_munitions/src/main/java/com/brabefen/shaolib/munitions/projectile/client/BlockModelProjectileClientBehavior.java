/*
 * Draws a projectile as one block model placed at its interpolated or embedded position and turned
 * to its orientation. render asks subclasses for the block state and whether to draw at all. It
 * then resolves position and orientation through overridable hooks and renders the block inside a
 * pushed pose, popping it afterwards. Air blocks and blocks whose render shape is not MODEL are
 * skipped, so a bad block id results in nothing being drawn rather than an error.
 */
package com.brabefen.shaolib.munitions.projectile.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.render.ProjectileBodyRenderQueryServices;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehavior;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileState;

import java.util.Optional;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;

public abstract class BlockModelProjectileClientBehavior<S extends ClientProjectileState>
    implements ClientProjectileBehavior<S> {

    @Override
    public void render(ClientProjectileRenderContext context, ProjectileInstance projectile, S state) {
        if (!shouldRenderBlock(context, projectile, state)) {
            return;
        }
        BlockState blockState = blockState(context, projectile, state);
        // Blocks drawn another way, such as by a block entity renderer, or invisible blocks,
        // cannot be rendered by renderSingleBlock, so they are skipped.
        if (blockState.isAir() || blockState.getRenderShape() != RenderShape.MODEL) {
            return;
        }

        Vec3 position = renderPosition(context, projectile);
        // An empty orientation, which embedded projectiles can return, becomes the identity
        // quaternion, so the block is drawn unrotated.
        Quaterniond orientation = renderOrientation(context, projectile)
            .orElseGet(Quaterniond::new);

        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        // The pose is relative to the camera, so the world position is offset by it; e.g. position
        // (10.3, 64.5, -2) with the camera at (10, 64, -2) translates by (0.3, 0.5, 0).
        poseStack.translate(
            position.x - context.cameraPosition().x,
            position.y - context.cameraPosition().y,
            position.z - context.cameraPosition().z
        );
        poseStack.mulPose(toFloat(orientation));
        // The block model spans 0..1 on each axis, so shifting by -0.5 after rotating puts its
        // centre on the projectile position and makes it spin about that centre.
        poseStack.translate(-0.5D, -0.5D, -0.5D);
        context.minecraft().getBlockRenderer().renderSingleBlock(
            blockState,
            poseStack,
            context.bufferSource(),
            packedLight(context, position),
            OverlayTexture.NO_OVERLAY
        );
        // Must pair with pushPose above, or every later render in the frame inherits this
        // transform.
        poseStack.popPose();
    }

    protected abstract BlockState blockState(
        ClientProjectileRenderContext context,
        ProjectileInstance projectile,
        S state
    );

    protected boolean shouldRenderBlock(
        ClientProjectileRenderContext context,
        ProjectileInstance projectile,
        S state
    ) {
        return true;
    }

    /**
     * Embedded projectiles ask the body render query service for a position, and if it has none
     * they use the ordinary interpolated position, so this never returns empty.
     */
    protected Vec3 renderPosition(ClientProjectileRenderContext context, ProjectileInstance projectile) {
        if (!projectile.isEmbedded()) {
            return projectile.interpolatedPosition(context.partialTicks());
        }
        return projectile.embeddedRenderPosition(
            context.level(),
            ProjectileBodyRenderQueryServices.get(),
            context.partialTicks()
        ).orElseGet(() -> projectile.interpolatedPosition(context.partialTicks()));
    }

    /**
     * Unlike renderPosition, the embedded branch has no fallback and may return empty. In flight,
     * a synced orientation wins, and only without one is it derived from velocity.
     */
    protected Optional<Quaterniond> renderOrientation(ClientProjectileRenderContext context, ProjectileInstance projectile) {
        if (projectile.isEmbedded()) {
            return projectile.embeddedRenderOrientation(
                context.level(),
                ProjectileBodyRenderQueryServices.get(),
                context.partialTicks()
            );
        }
        Optional<Quaterniond> synced = projectile.interpolatedOrientation(context.partialTicks());
        return synced.isPresent() ? synced : Optional.of(orientationFromVelocity(projectile.velocity()));
    }

    protected Quaterniond orientationFromVelocity(Vec3 velocity) {
        return MunitionProjectileUtil.orientationFromVelocity(velocity);
    }

    /**
     * Light is sampled at the block containing the position, which floors each coordinate; (10.3,
     * 64.5, -2.7) samples block (10, 64, -3).
     */
    protected int packedLight(ClientProjectileRenderContext context, Vec3 position) {
        return LevelRenderer.getLightColor(context.level(), BlockPos.containing(position));
    }

    /**
     * Narrowing each component to float can leave the quaternion slightly off unit length, so it
     * is renormalised before it goes to the pose stack.
     */
    private static Quaternionf toFloat(Quaterniond orientation) {
        return new Quaternionf(
            (float)orientation.x,
            (float)orientation.y,
            (float)orientation.z,
            (float)orientation.w
        ).normalize();
    }
}
