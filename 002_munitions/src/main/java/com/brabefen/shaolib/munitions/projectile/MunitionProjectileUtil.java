/*
 * Converts between Minecraft Vec3 and JOML vectors, turns possibly zero-length directions into
 * unit vectors with a fallback, and builds quaternions that rotate the +Z forward axis onto a
 * direction. On top of these helpers it manages a projectile's embedded state: embedAtHit pins it
 * to the ground or to a body at a block hit and zeroes its motion, updateEmbeddedMotion re-reads
 * world position and velocity from that anchor, embeddedAnchorIsLoadedAir reports whether the
 * anchor block is now air, and releaseEmbedded frees it with new motion.
 */
package com.brabefen.shaolib.munitions.projectile;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyIds;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class MunitionProjectileUtil {
    /**
     * Compared against squared lengths, so any vector shorter than 1.0E-4 (the square root of
     * 1.0E-8) counts as having no direction.
     */
    public static final double DIRECTION_EPSILON = 1.0E-8;
    /**
     * Last-resort direction, matching the +Z axis the orientation methods rotate from, so a zero
     * input ends up as the identity rotation.
     */
    public static final Vec3 FORWARD = new Vec3(0.0, 0.0, 1.0);

    private MunitionProjectileUtil() {
    }

    public static Vector3d toJoml(Vec3 value) {
        Objects.requireNonNull(value, "value");
        return new Vector3d(value.x, value.y, value.z);
    }

    public static Vec3 toVec3(Vector3dc value) {
        Objects.requireNonNull(value, "value");
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Tries value, then fallback, then FORWARD, normalizing the first whose squared length reaches
     * the threshold; for example value (0,0,0) with fallback (0,3,4) gives (0,0.6,0.8).
     */
    public static Vec3 safeDirection(Vec3 value, Vec3 fallback) {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(fallback, "fallback");
        if (value.lengthSqr() >= DIRECTION_EPSILON) {
            return value.normalize();
        }
        return fallback.lengthSqr() >= DIRECTION_EPSILON ? fallback.normalize() : FORWARD;
    }

    public static Vector3d safeDirection(Vector3dc value, Vector3dc fallback) {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(fallback, "fallback");
        // Works on a copy, so neither argument is mutated and the caller always gets a fresh
        // vector.
        Vector3d result = new Vector3d(value);
        if (result.lengthSquared() < DIRECTION_EPSILON) {
            result.set(fallback);
        }
        if (result.lengthSquared() < DIRECTION_EPSILON) {
            result.set(0.0, 0.0, 1.0);
        }
        return result.normalize();
    }

    /**
     * A near-zero velocity, such as a projectile at rest, falls back to FORWARD and therefore to
     * the identity rotation.
     */
    public static Quaterniond orientationFromVelocity(Vec3 velocity) {
        return orientationFromDirection(safeDirection(velocity, FORWARD));
    }

    public static Quaterniond orientationFromDirection(Vec3 direction) {
        Vec3 safe = safeDirection(direction, FORWARD);
        return new Quaterniond().rotationTo(0.0, 0.0, 1.0, safe.x, safe.y, safe.z);
    }

    public static Quaterniond orientationFromDirection(Vector3dc direction) {
        Vector3d safe = safeDirection(direction, new Vector3d(0.0, 0.0, 1.0));
        return new Quaterniond().rotationTo(0.0, 0.0, 1.0, safe.x, safe.y, safe.z);
    }

    public static boolean embedAtHit(ProjectileServerContext<?> context, ShaolibBlockHitResult hit) {
        Objects.requireNonNull(context, "context");
        // Uses the projectile's current velocity as the direction it points while stuck.
        return embedAtHit(context, hit, context.projectile().velocity());
    }

    public static boolean embedAtHit(ProjectileServerContext<?> context, ShaolibBlockHitResult hit, Vec3 worldDirection) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(hit, "hit");
        Objects.requireNonNull(worldDirection, "worldDirection");

        Optional<UUID> bodyId = hit.bodyId();
        // A body hit with no body id has nothing to anchor to, so the projectile is left untouched
        // and false is returned.
        if (hit.isBodyHit() && bodyId.isEmpty()) {
            return false;
        }

        // Any hit without a body id anchors to the ground id.
        UUID targetBodyId = bodyId.orElse(ProjectileBodyIds.GROUND_UUID);
        Vec3 safeWorldDirection = safeDirection(worldDirection, FORWARD);
        Vector3d worldDirectionVector = toJoml(safeWorldDirection);
        // The orientation is kept in the anchor's frame: world space for ground, the body's model
        // space otherwise, falling back to a copy of the world direction when the body cannot
        // convert it.
        Vector3d localDirection = ProjectileBodyIds.isGround(targetBodyId)
                ? worldDirectionVector
                : context.world().bodies()
                .worldToModelDirection(context.level(), targetBodyId, worldDirectionVector, new Vector3d())
                .orElseGet(() -> new Vector3d(worldDirectionVector));
        Quaterniond orientationLocal = orientationFromDirection(localDirection);
        ProjectileInstance projectile = context.projectile();
        // Ground embeds record world coordinates, while body embeds record the hit's coordinates
        // local to the body.
        if (ProjectileBodyIds.isGround(targetBodyId)) {
            projectile.embedGround(hit.worldLocation(), hit.getBlockPos(), orientationLocal);
        } else {
            projectile.embed(
                    targetBodyId,
                    hit.localLocation(),
                    hit.localBlockPos(),
                    orientationLocal
            );
        }
        // In both cases the world position is set and velocity zeroed before a motion sync is
        // requested.
        projectile.setPosition(hit.worldLocation());
        projectile.setVelocity(Vec3.ZERO);
        context.runtime().requestMotionSync();
        return true;
    }

    /**
     * Re-derives world position and velocity from the embedding anchor, writes both onto the
     * projectile and returns them; empty when no world position resolves, in which case nothing is
     * written, and a missing velocity becomes zero.
     */
    public static Optional<EmbeddedMotion> updateEmbeddedMotion(ProjectileServerContext<?> context) {
        Objects.requireNonNull(context, "context");
        ProjectileInstance projectile = context.projectile();
        Optional<Vec3> worldPosition = projectile.embeddedWorldPosition(context.level(), context.world().bodies());
        Optional<Vec3> worldVelocity = projectile.embeddedWorldVelocity(context.level(), context.world().bodies());
        if (worldPosition.isEmpty()) {
            return Optional.empty();
        }
        Vec3 position = worldPosition.orElseThrow();
        Vec3 velocity = worldVelocity.orElse(Vec3.ZERO);
        projectile.setPosition(position);
        projectile.setVelocity(velocity);
        return Optional.of(new EmbeddedMotion(position, velocity));
    }

    public static boolean embeddedAnchorIsLoadedAir(ProjectileServerContext<?> context) {
        Objects.requireNonNull(context, "context");
        ProjectileInstance projectile = context.projectile();
        if (!projectile.isEmbedded()) {
            return false;
        }
        BlockPos anchor = projectile.embeddedModelBlockPos();
        // The short-circuit reads the block state only once the position is known to be loaded.
        return context.level().isLoaded(anchor) && context.level().getBlockState(anchor).isAir();
    }

    public static void releaseEmbedded(ProjectileServerContext<?> context, Vec3 position, Vec3 velocity) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(velocity, "velocity");
        ProjectileInstance projectile = context.projectile();
        projectile.clearEmbedded();
        projectile.setPosition(position);
        projectile.setVelocity(velocity);
        // The orientation is rebuilt from the release velocity, so a zero velocity leaves it
        // facing +Z.
        projectile.setOrientation(orientationFromVelocity(velocity));
        context.runtime().requestMotionSync();
    }

    public record EmbeddedMotion(Vec3 position, Vec3 velocity) {
        public EmbeddedMotion {
            position = Objects.requireNonNull(position, "position");
            velocity = Objects.requireNonNull(velocity, "velocity");
        }
    }
}
