/*
 * Carries what a behaviour needs to draw one frame: the client, the level, the pose stack, the
 * buffers, the camera position and the partial tick. The runtime builds one per render pass and
 * shares it across all projectiles.
 */
package com.brabefen.shaolib.projectile.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

public record ClientProjectileRenderContext(
        Minecraft minecraft,
        ClientLevel level,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        Vec3 cameraPosition,
        float partialTicks
) {
    /**
     * partialTicks is a primitive float, so only the reference fields need null checks.
     */
    public ClientProjectileRenderContext {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(poseStack, "poseStack");
        Objects.requireNonNull(bufferSource, "bufferSource");
        Objects.requireNonNull(cameraPosition, "cameraPosition");
    }
}
