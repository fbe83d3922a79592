/*
 * Converts positions, directions, orientations and velocities between a Sable sub-level body's
 * local frame and world space. Each method checks its arguments and treats the ground id as the
 * world frame itself. For any other id it looks up the live sub-level and applies its pose. The
 * result is written into the caller's dest, which is returned; the Optional is empty when the body
 * cannot be found or has been removed.
 */
package com.brabefen.shaolib.compat.sable;

import com.brabefen.shaolib.api.projectile.body.ProjectileBodyIds;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueries;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableBodyQueries implements ProjectileBodyQueries {
    /**
     * Stateless singleton; the constructor is private.
     */
    public static final ProjectileBodyQueries INSTANCE = new SableBodyQueries();

    private SableBodyQueries() {
    }

    @Override
    public Optional<Vector3d> modelToWorld(Level level, UUID bodyId, Vector3dc modelPos, Vector3d dest) {
        ProjectileBodyQueries.validate(level, bodyId, modelPos, dest);
        if (ProjectileBodyIds.isGround(bodyId)) {
            // The ground frame is the world frame, so the input is copied unchanged.
            return Optional.of(dest.set(modelPos));
        }
        // When the body lookup is empty, dest is not written.
        return subLevel(level, bodyId).map(subLevel -> pose(level, subLevel).transformPosition(modelPos, dest));
    }

    @Override
    public Optional<Vector3d> worldToModel(Level level, UUID bodyId, Vector3dc worldPos, Vector3d dest) {
        ProjectileBodyQueries.validate(level, bodyId, worldPos, dest);
        if (ProjectileBodyIds.isGround(bodyId)) {
            return Optional.of(dest.set(worldPos));
        }
        return subLevel(level, bodyId).map(subLevel -> pose(level, subLevel).transformPositionInverse(worldPos, dest));
    }

    @Override
    public Optional<Vector3d> modelToWorldDirection(Level level, UUID bodyId, Vector3dc modelDirection, Vector3d dest) {
        ProjectileBodyQueries.validate(level, bodyId, modelDirection, dest);
        if (ProjectileBodyIds.isGround(bodyId)) {
            return Optional.of(dest.set(modelDirection));
        }
        return subLevel(level, bodyId).map(subLevel -> pose(level, subLevel).transformNormal(modelDirection, dest));
    }

    @Override
    public Optional<Vector3d> worldToModelDirection(Level level, UUID bodyId, Vector3dc worldDirection, Vector3d dest) {
        ProjectileBodyQueries.validate(level, bodyId, worldDirection, dest);
        if (ProjectileBodyIds.isGround(bodyId)) {
            return Optional.of(dest.set(worldDirection));
        }
        return subLevel(level, bodyId).map(subLevel -> pose(level, subLevel).transformNormalInverse(worldDirection, dest));
    }

    @Override
    public Optional<Quaterniond> modelToWorldOrientation(Level level, UUID bodyId, Quaterniondc modelOrientation, Quaterniond dest) {
        // Arguments are null-checked directly here rather than through validate.
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(modelOrientation, "modelOrientation");
        Objects.requireNonNull(dest, "dest");
        if (ProjectileBodyIds.isGround(bodyId)) {
            return Optional.of(dest.set(modelOrientation));
        }
        return subLevel(level, bodyId)
                .map(subLevel -> dest.set(pose(level, subLevel).orientation()).mul(modelOrientation).normalize());
    }

    @Override
    public Optional<Vector3d> velocityAtModel(Level level, UUID bodyId, Vector3dc modelPos, Vector3d dest) {
        ProjectileBodyQueries.validate(level, bodyId, modelPos, dest);
        if (ProjectileBodyIds.isGround(bodyId)) {
            // The ground never moves, so every point on it has zero velocity.
            return Optional.of(dest.zero());
        }
        // Displacement of the model point between the last and the current pose.
        return subLevel(level, bodyId).map(subLevel -> {
            Vector3d current = pose(level, subLevel).transformPosition(modelPos, new Vector3d());
            // The result is a raw displacement between the two poses, not divided by any time
            // step.
            Vector3d previous = subLevel.lastPose().transformPosition(modelPos, new Vector3d());
            return dest.set(current).sub(previous);
        });
    }

    /**
     * Empty when the level has no sub-level container, the id is unknown, or the sub-level has
     * been removed.
     */
    private static Optional<SubLevel> subLevel(Level level, UUID bodyId) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return Optional.empty();
        }
        SubLevel subLevel = container.getSubLevel(bodyId);
        if (subLevel == null || subLevel.isRemoved()) {
            return Optional.empty();
        }
        return Optional.of(subLevel);
    }

    /**
     * Uses the level's pose provider when the level implements the extension, otherwise the
     * logical pose; the velocity query compares this pose with the last pose.
     */
    private static Pose3dc pose(Level level, SubLevel subLevel) {
        if (level instanceof LevelPoseProviderExtension extension) {
            return extension.sable$getPose(subLevel);
        }
        return subLevel.logicalPose();
    }
}
