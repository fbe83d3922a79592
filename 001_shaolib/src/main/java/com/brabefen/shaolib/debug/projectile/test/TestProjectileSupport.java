/*
 * Shared helpers for the test projectiles. A two-stage block raycast is used for collision: a
 * cached pass first, then a live pass once the chunk holding the cached hit has been loaded
 * according to the projectile's load policy. Other helpers advance motion while recording the
 * pre-step velocity, freeze a projectile at a hit, measure how long it has lingered, and turn a
 * velocity into an orientation.
 */
package com.brabefen.shaolib.debug.projectile.test;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadResult;
import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.RaycastUncertaintyPolicy;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.cache.core.BlockSummary;
import com.brabefen.shaolib.compat.sable.SableBodyResolver;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class TestProjectileSupport {
    /**
     * Distance cap in blocks after which a burst detonates.
     */
    static final double MAX_DISTANCE = 160.0;
    static final int GROUND_TTL_TICKS = 80;
    static final int DETONATION_TTL_TICKS = 8;
    static final int HIT_TTL_TICKS = 10;

    /**
     * Reads cached block data and accepts stale entries; a position it cannot resolve ends the ray
     * with an UNCERTAIN result.
     */
    private static final RaycastOptions BROAD_PHASE = RaycastOptions.builder()
            .blockSource(RaycastBlockSources.cacheOnlyAllowStale())
            .includeFluids(true)
            .uncertaintyPolicy(RaycastUncertaintyPolicy.STOP_AS_UNCERTAIN)
            .bodyResolver(SableBodyResolver.INSTANCE)
            .targetMode(RaycastTargetMode.WORLD_AND_BODY)
            .maxSteps(512)
            .build();
    /**
     * Identical to BROAD_PHASE except that it reads only live blocks, so both passes judge the
     * same segment by the same rules.
     */
    private static final RaycastOptions NARROW_PHASE = RaycastOptions.builder()
            .blockSource(RaycastBlockSources.liveOnly())
            .includeFluids(true)
            .uncertaintyPolicy(RaycastUncertaintyPolicy.STOP_AS_UNCERTAIN)
            .bodyResolver(SableBodyResolver.INSTANCE)
            .targetMode(RaycastTargetMode.WORLD_AND_BODY)
            .maxSteps(512)
            .build();

    private TestProjectileSupport() {
    }

    /**
     * The policy is stored as an ordinal int, and any value outside the enum range falls back to
     * IF_ALREADY_LOADED.
     */
    static ProjectileChunkLoadPolicy loadPolicy(final ProjectileInstance projectile) {
        final int ordinal = projectile.get(TestProjectiles.LOAD_POLICY);
        final ProjectileChunkLoadPolicy[] values = ProjectileChunkLoadPolicy.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ProjectileChunkLoadPolicy.IF_ALREADY_LOADED;
    }

    // Cached broad phase first; confirmed against live blocks when the hit chunk is available.
    static Optional<ShaolibBlockHitResult> broadThenNarrow(
            final ProjectileServerContext<?> context,
            final Vec3 start,
            final Vec3 end
    ) {
        final ShaolibBlockHitResult broad = context.world().raycast(start, end, BROAD_PHASE);
        if (broad.shaolibType() == ShaolibHitResultType.MISS) {
            return Optional.empty();
        }

        final BlockPos hitPos = broad.getBlockPos();
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives
        // correctly, so block x -17 lies in chunk -2.
        final ProjectileChunkLoadResult load = context.chunks().ensureLiveLoaded(
                hitPos.getX() >> 4,
                hitPos.getZ() >> 4,
                loadPolicy(context.projectile())
        );
        if (!load.liveAvailable()) {
            // Without live blocks the cached result is returned as is, which can be a hit or
            // UNCERTAIN.
            return Optional.of(broad);
        }

        final ShaolibBlockHitResult narrow = context.world().raycast(start, end, NARROW_PHASE);
        // The live pass has the final say, so a cached hit it does not confirm is dropped as a
        // miss.
        return narrow.shaolibType() == ShaolibHitResultType.MISS ? Optional.empty() : Optional.of(narrow);
    }

    static void integrate(final ProjectileServerContext<?> context) {
        final ProjectileInstance projectile = context.projectile();
        // Recording the velocity before the step keeps TRAIL_VELOCITY one tick behind the motion
        // model.
        projectile.set(TestProjectiles.TRAIL_VELOCITY, projectile.velocity());
        context.steps().integrateMotion(1.0);
    }

    static void hitAndLinger(
            final ProjectileServerContext<?> context,
            final ShaolibBlockHitResult hit,
            final int state,
            final int color
    ) {
        final ProjectileInstance projectile = context.projectile();
        // The projectile is moved to the exact hit point with zero velocity, and a motion sync is
        // requested so clients see it stop there.
        projectile.setPosition(hit.getLocation());
        projectile.setVelocity(Vec3.ZERO);
        projectile.set(TestProjectiles.STATE, state);
        projectile.set(TestProjectiles.COLOR, color);
        context.runtime().requestMotionSync();
    }

    static boolean tickTerminal(
            final ProjectileServerContext<?> context,
            final int terminalAge,
            final int ttlTicks
    ) {
        // A negative terminalAge means the projectile has not ended yet; with terminalAge 100 and
        // ttlTicks 10 this is true from age 110.
        return terminalAge >= 0 && context.projectile().ageTicks() - terminalAge >= ttlTicks;
    }

    static boolean isLiquid(final ShaolibBlockHitResult hit) {
        // A hit with no block summary counts as air, so it is never reported as liquid.
        return hit.summary().orElse(BlockSummary.AIR)
                == BlockSummary.LIQUID;
    }

    static Vector3d toJOML(final Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    static Quaterniond orientationFromVelocity(final Vec3 velocity) {
        // Velocities with squared length under 1e-8 get the identity rotation instead of
        // normalizing a near-zero vector.
        if (velocity.lengthSqr() < 1.0e-8) {
            return new Quaterniond();
        }
        final Vec3 direction = velocity.normalize();
        // Rotates the +Z axis onto the direction of travel.
        return new Quaterniond().rotationTo(0.0, 0.0, 1.0, direction.x, direction.y, direction.z);
    }
}
