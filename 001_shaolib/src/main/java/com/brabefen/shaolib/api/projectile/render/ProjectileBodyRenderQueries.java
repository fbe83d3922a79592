/*
 * Looks up the interpolated render transform of a projectile body by id and partial tick. It
 * builds model-to-world position and orientation conversions on top of that single lookup. When no
 * transform exists, each default method returns an empty Optional.
 */
package com.brabefen.shaolib.api.projectile.render;

import com.brabefen.shaolib.api.projectile.body.ProjectileBodyIds;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface ProjectileBodyRenderQueries {

    /**
     * Fallback implementation. Only the ground id resolves, to an identity transform; any other id
     * gives empty. Both arguments must be non-null even though identityGround itself tolerates a
     * null level.
     */
    ProjectileBodyRenderQueries EMPTY = (level, bodyId, partialTicks) -> {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        if (ProjectileBodyIds.isGround(bodyId)) {
            return Optional.of(identityGround(level));
        }
        return Optional.empty();
    };

    Optional<ProjectileBodyRenderTransform> renderTransform(Level level, UUID bodyId, float partialTicks);

    /**
     * Sets dest only when a transform is found; otherwise dest is untouched and the result is
     * empty. Null checks run before the lookup, so a bad argument fails even for an unknown body.
     */
    default Optional<Vector3d> modelToWorld(
            Level level,
            UUID bodyId,
            Vector3dc modelPos,
            float partialTicks,
            Vector3d dest
    ) {
        Objects.requireNonNull(modelPos, "modelPos");
        Objects.requireNonNull(dest, "dest");
        return renderTransform(level, bodyId, partialTicks)
                .map(transform -> transform.modelToWorldPosition(modelPos, dest));
    }

    /**
     * Works like modelToWorld, but applies the body's orientation to a model-space rotation.
     */
    default Optional<Quaterniond> modelToWorldOrientation(
            Level level,
            UUID bodyId,
            Quaterniondc modelOrientation,
            float partialTicks,
            Quaterniond dest
    ) {
        Objects.requireNonNull(modelOrientation, "modelOrientation");
        Objects.requireNonNull(dest, "dest");
        return renderTransform(level, bodyId, partialTicks)
                .map(transform -> transform.modelToWorldOrientation(modelOrientation, dest));
    }

    static ProjectileBodyRenderQueries empty() {
        return EMPTY;
    }

    static ProjectileBodyRenderTransform identityGround(Level level) {
        // The sequence is the level's game time, or 0 when level is null. Each call allocates
        // fresh identity matrices and quaternion.
        long sequence = level == null ? 0L : level.getGameTime();
        return new ProjectileBodyRenderTransform(
                ProjectileBodyIds.GROUND_UUID,
                new Matrix4d(),
                new Matrix4d(),
                new Quaterniond(),
                sequence
        );
    }
}
