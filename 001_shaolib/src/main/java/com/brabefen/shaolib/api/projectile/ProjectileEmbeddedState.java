/*
 * Immutable record of where a projectile is stuck: the body's UUID, a model-space point and block,
 * and an orientation local to that body.
 */
package com.brabefen.shaolib.api.projectile;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public record ProjectileEmbeddedState(
        UUID bodyId,
        Vec3 modelPosition,
        BlockPos modelBlockPos,
        Quaterniond orientationLocal
) {

    /**
     * Accepts a read-only quaternion view and goes through the canonical constructor, which copies
     * it into its own Quaterniond.
     */
    public ProjectileEmbeddedState(UUID bodyId, Vec3 modelPosition, BlockPos modelBlockPos, Quaterniondc orientationLocal) {
        this(bodyId, modelPosition, modelBlockPos, new Quaterniond(orientationLocal));
    }

    public ProjectileEmbeddedState {
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        modelPosition = Objects.requireNonNull(modelPosition, "modelPosition");
        modelBlockPos = Objects.requireNonNull(modelBlockPos, "modelBlockPos");
        // The rotation is copied here and again on every read in orientationLocal(), so no caller
        // can change the stored quaternion.
        orientationLocal = new Quaterniond(Objects.requireNonNull(orientationLocal, "orientationLocal"));
    }

    @Override
    public Quaterniond orientationLocal() {
        return new Quaterniond(orientationLocal);
    }
}
