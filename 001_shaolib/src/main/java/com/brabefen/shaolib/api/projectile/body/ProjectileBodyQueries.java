package com.brabefen.shaolib.api.projectile.body;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Optional query facade for projectile body/ship coordinate and physics sampling.
 *
 * <p>Callers provide body ids and destination vectors. Non-ground body ids require a backend that understands
 * those bodies; the default no-op backend only answers ground-identity queries.</p>
 */
public interface ProjectileBodyQueries {
    /**
     * Ground is treated as an identity frame: points, directions and orientations are copied into
     * dest unchanged. Any other body yields empty and leaves dest untouched.
     */
    ProjectileBodyQueries EMPTY = new ProjectileBodyQueries() {
        @Override
        public Optional<Vector3d> modelToWorld(Level level, UUID bodyId, Vector3dc modelPos, Vector3d dest) {
            validate(level, bodyId, modelPos, dest);
            if (ProjectileBodyIds.isGround(bodyId)) {
                // The Optional wraps the caller's own dest instance, so no new vector is
                // allocated.
                return Optional.of(dest.set(modelPos));
            }
            return Optional.empty();
        }

        @Override
        public Optional<Vector3d> worldToModel(Level level, UUID bodyId, Vector3dc worldPos, Vector3d dest) {
            validate(level, bodyId, worldPos, dest);
            if (ProjectileBodyIds.isGround(bodyId)) {
                return Optional.of(dest.set(worldPos));
            }
            return Optional.empty();
        }

        @Override
        public Optional<Vector3d> modelToWorldDirection(Level level, UUID bodyId, Vector3dc modelDirection, Vector3d dest) {
            validate(level, bodyId, modelDirection, dest);
            if (ProjectileBodyIds.isGround(bodyId)) {
                return Optional.of(dest.set(modelDirection));
            }
            return Optional.empty();
        }

        @Override
        public Optional<Vector3d> worldToModelDirection(Level level, UUID bodyId, Vector3dc worldDirection, Vector3d dest) {
            validate(level, bodyId, worldDirection, dest);
            if (ProjectileBodyIds.isGround(bodyId)) {
                return Optional.of(dest.set(worldDirection));
            }
            return Optional.empty();
        }

        // Nulls are checked inline because validate accepts vectors, not quaternions.
        @Override
        public Optional<Quaterniond> modelToWorldOrientation(Level level, UUID bodyId, Quaterniondc modelOrientation, Quaterniond dest) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(modelOrientation, "modelOrientation");
            Objects.requireNonNull(dest, "dest");
            if (ProjectileBodyIds.isGround(bodyId)) {
                return Optional.of(dest.set(modelOrientation));
            }
            return Optional.empty();
        }

        @Override
        public Optional<Vector3d> velocityAtModel(Level level, UUID bodyId, Vector3dc modelPos, Vector3d dest) {
            validate(level, bodyId, modelPos, dest);
            if (ProjectileBodyIds.isGround(bodyId)) {
                // Ground does not move, so its velocity at every point is zero.
                return Optional.of(dest.zero());
            }
            return Optional.empty();
        }
    };

    /**
     * Transforms a model-space point to world coordinates.
     */
    Optional<Vector3d> modelToWorld(Level level, UUID bodyId, Vector3dc modelPos, Vector3d dest);

    /**
     * Transforms a world-space point to model coordinates.
     */
    Optional<Vector3d> worldToModel(Level level, UUID bodyId, Vector3dc worldPos, Vector3d dest);

    /**
     * Transforms a model-space direction to world coordinates without applying translation.
     */
    Optional<Vector3d> modelToWorldDirection(Level level, UUID bodyId, Vector3dc modelDirection, Vector3d dest);

    /**
     * Transforms a world-space direction to model coordinates without applying translation.
     */
    Optional<Vector3d> worldToModelDirection(Level level, UUID bodyId, Vector3dc worldDirection, Vector3d dest);

    /**
     * Transforms a model-space orientation to world space.
     */
    Optional<Quaterniond> modelToWorldOrientation(
        Level level,
        UUID bodyId,
        Quaterniondc modelOrientation,
        Quaterniond dest
    );

    /**
     * Samples world-space body velocity at a model-space position.
     */
    Optional<Vector3d> velocityAtModel(Level level, UUID bodyId, Vector3dc modelPos, Vector3d dest);

    /**
     * Returns the shared stateless instance on every call, so no allocation happens.
     */
    static ProjectileBodyQueries empty() {
        return EMPTY;
    }

    /**
     * Null inputs fail before any body lookup, so they throw whatever the body id is. The message
     * says "position" even when a direction is passed.
     */
    static void validate(Level level, UUID bodyId, Vector3dc position, Vector3d dest) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(dest, "dest");
    }
}
