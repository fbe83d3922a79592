/*
 * Resolves the client-side render transform of a projectile body. Ground ids map to an identity
 * ground transform; other ids are looked up as sub-levels in the level's container. The
 * sub-level's pose is baked into model-to-world and world-to-model matrices, stamped with the
 * level's game time. A missing container, unknown id or removed sub-level yields an empty
 * Optional, and the shared INSTANCE holds no state.
 */
package com.brabefen.shaolib.compat.sable.client;

import com.brabefen.shaolib.api.projectile.body.ProjectileBodyIds;
import com.brabefen.shaolib.api.projectile.render.ProjectileBodyRenderQueries;
import com.brabefen.shaolib.api.projectile.render.ProjectileBodyRenderTransform;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniondc;

@OnlyIn(Dist.CLIENT)
public final class SableBodyRenderQueries implements ProjectileBodyRenderQueries {
    public static final ProjectileBodyRenderQueries INSTANCE = new SableBodyRenderQueries();

    private SableBodyRenderQueries() {
    }

    @Override
    public Optional<ProjectileBodyRenderTransform> renderTransform(Level level, UUID bodyId, float partialTicks) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        // Ground ids return before any container lookup, so they resolve even in a level that has
        // no sub-level container.
        if (ProjectileBodyIds.isGround(bodyId)) {
            return Optional.of(ProjectileBodyRenderQueries.identityGround(level));
        }

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return Optional.empty();
        }

        SubLevel subLevel = container.getSubLevel(bodyId);
        // A missing sub-level and a removed one both give empty, so callers never get a transform
        // for a body that is gone.
        if (subLevel == null || subLevel.isRemoved()) {
            return Optional.empty();
        }

        // Client sub-levels provide an interpolated pose for rendering; others fall back to the logical pose.
        Pose3dc pose = subLevel instanceof ClientSubLevel clientSubLevel
                ? clientSubLevel.renderPose(partialTicks)
                : subLevel.logicalPose();
        Matrix4d modelToWorld = pose.bakeIntoMatrix(new Matrix4d());
        // The matrix is copied before inverting because JOML's invert() works in place; inverting
        // modelToWorld directly would leave both fields holding the inverse.
        Matrix4d worldToModel = new Matrix4d(modelToWorld).invert();
        return Optional.of(new ProjectileBodyRenderTransform(
                bodyId,
                (Matrix4dc) modelToWorld,
                (Matrix4dc) worldToModel,
                (Quaterniondc) pose.orientation(),
                level.getGameTime()
        ));
    }
}
