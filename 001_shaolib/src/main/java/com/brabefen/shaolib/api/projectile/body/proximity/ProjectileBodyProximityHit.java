/*
 * Describes where a capsule query first touched a body, checking its fields on construction so
 * consumers get non-null positions, t in [0, 1], a finite non-negative distance and either a unit
 * normal or none.
 */
package com.brabefen.shaolib.api.projectile.body.proximity;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record ProjectileBodyProximityHit(
    UUID bodyId,
    Vec3 worldPosition,
    Vec3 modelPosition,
    BlockPos modelBlockPos,
    double t,
    double distance,
    Optional<Vec3> worldNormal
) {
    public ProjectileBodyProximityHit {
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        worldPosition = Objects.requireNonNull(worldPosition, "worldPosition");
        modelPosition = Objects.requireNonNull(modelPosition, "modelPosition");
        modelBlockPos = Objects.requireNonNull(modelBlockPos, "modelBlockPos");
        // The isFinite check also catches NaN, which would slip past both range comparisons
        // because any comparison with NaN is false.
        if (!Double.isFinite(t) || t < 0.0 || t > 1.0) {
            throw new IllegalArgumentException("t must be finite and in [0, 1]");
        }
        if (!Double.isFinite(distance) || distance < 0.0) {
            throw new IllegalArgumentException("distance must be finite and >= 0");
        }
        // An empty Optional passes through unchanged; a present normal is rescaled to unit length
        // and dropped when it was zero-length, e.g. (3, 0, 0) becomes (1, 0, 0) while (0, 0, 0)
        // becomes empty.
        worldNormal = Objects.requireNonNull(worldNormal, "worldNormal")
            .map(Vec3::normalize)
            .filter(normal -> normal.lengthSqr() > 1.0E-12);
    }
}
