/*
 * Defines and registers two projectile types, a burst and the pellets it releases. Both fall under
 * constant downward acceleration and use the same per-tick order: move one step, add the distance
 * covered to their server state, then raycast the segment from the old to the new position. A
 * burst that hits a block, reaches its fuze age or covers MAX_DISTANCE spawns PELLET_COUNT pellets
 * in a cone around its velocity and discards itself. Each pellet stops and lingers at its first
 * hit, then discards itself six ticks later, or discards itself after flying 48 blocks without
 * hitting anything.
 */
package com.brabefen.shaolib.debug.projectile.test;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.api.projectile.ProjectileBehavior;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModels;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;

import java.util.Optional;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

final class ShrapnelTestProjectile {
    private static final int PELLET_COUNT = 18;

    private ShrapnelTestProjectile() {
    }

    /**
     * Builds and registers the burst type with downward acceleration 0.024, syncing every 3 ticks
     * and living at most 180 ticks, with a fresh BurstState per projectile.
     */
    static ProjectileType createBurstType() {
        return ShaolibProjectiles.register(ProjectileType.builder(
                        Shaolib.id("test_shrapnel_burst"),
                        (projectile, level) -> new BurstState()
                )
                .schema(TestProjectiles.COMMON_SCHEMA)
                .motionModel(ProjectileMotionModels.constantAcceleration(new Vec3(0.0, -0.024, 0.0)))
                .behavior(new BurstBehavior())
                .syncIntervalTicks(3)
                .maxLifetimeTicks(180)
                .build());
    }

    /**
     * Builds and registers the pellet type with lighter downward acceleration (0.018), a sync
     * every 6 ticks and at most 80 ticks of life.
     */
    static ProjectileType createPelletType() {
        return ShaolibProjectiles.register(ProjectileType.builder(
                        Shaolib.id("test_shrapnel_pellet"),
                        (projectile, level) -> new PelletState()
                )
                .schema(TestProjectiles.COMMON_SCHEMA)
                .motionModel(ProjectileMotionModels.constantAcceleration(new Vec3(0.0, -0.018, 0.0)))
                .behavior(new PelletBehavior())
                .syncIntervalTicks(6)
                .maxLifetimeTicks(80)
                .build());
    }

    private static final class BurstState implements ProjectileServerState {
        /**
         * Sum of the per-tick segment lengths, compared against MAX_DISTANCE to force a burst.
         */
        private double travelled;
    }

    private static final class PelletState implements ProjectileServerState {
        private double travelled;
        /**
         * Age at which the pellet entered a hit state; -1 means no hit has been recorded yet.
         */
        private int hitAge = -1;
    }

    private static final class BurstBehavior implements ProjectileBehavior<BurstState> {
        @Override
        public void tickServer(final ProjectileServerContext<BurstState> context) {
            final ProjectileInstance projectile = context.projectile();
            // The position is captured before integrating so the raycast covers exactly the
            // segment moved this tick.
            final Vec3 start = projectile.position();
            TestProjectileSupport.integrate(context);
            final Vec3 end = projectile.position();
            context.state().travelled += start.distanceTo(end);
            final Optional<ShaolibBlockHitResult> hit = TestProjectileSupport.broadThenNarrow(context, start, end);
            if (hit.isPresent()) {
                // The velocity passed here is the post-step velocity, which sets the cone axis and
                // adds to the pellet speed.
                burst(context, hit.orElseThrow().worldLocation(), projectile.velocity());
                return;
            }
            // Fuze age and distance are checked only when nothing was hit, so a hit always takes
            // priority.
            if (projectile.ageTicks() >= projectile.get(TestProjectiles.FUZE_DELAY) || context.state()
                    .travelled >= TestProjectileSupport.MAX_DISTANCE) {
                burst(context, projectile.position(), projectile.velocity());
            }
        }

        private static void burst(
                final ProjectileServerContext<BurstState> context,
                final Vec3 position,
                final Vec3 inheritedVelocity
        ) {
            final ProjectileInstance parent = context.projectile();
            // Pellets reuse the parent's chunk-load policy, fuze delay and turn degrees, so one
            // burst's settings carry to every pellet.
            final ProjectileChunkLoadPolicy loadPolicy = TestProjectileSupport.loadPolicy(parent);
            final var random = context.level().random;
            for (int i = 0; i < PELLET_COUNT; i++) {
                final Vec3 velocity = pelletVelocity(inheritedVelocity, random);
                ShaolibProjectiles.spawnInstance(
                        context.level(),
                        TestProjectiles.TEST_SHRAPNEL_PELLET,
                        position.add(velocity.normalize().scale(0.12)),
                        velocity,
                        pellet -> TestProjectiles.initializeCommon(
                                pellet,
                                TestProjectiles.STATE_FLYING,
                                TestProjectiles.COLOR_SHRAPNEL_PELLET,
                                0.055f,
                                loadPolicy,
                                parent.get(TestProjectiles.FUZE_DELAY),
                                parent.get(TestProjectiles.GUIDED_TURN_DEGREES),
                                position.add(velocity.scale(10.0))
                        )
                );
            }
            // Discarding after the loop removes the burst only once all pellets have been spawned.
            context.runtime().discard("shrapnel_burst");
        }

        // Random direction inside a cone around the inherited velocity.
        private static Vec3 pelletVelocity(final Vec3 inheritedVelocity, final RandomSource random) {
            // A velocity too small to normalize (squared length at or below 1e-6) falls back to
            // straight up as the cone axis.
            final Vec3 forward = inheritedVelocity.lengthSqr() > 1.0e-6
                    ? inheritedVelocity.normalize()
                    : new Vec3(0.0, 1.0, 0.0);
            // The helper axis must not be near-parallel to forward, or the cross product would
            // collapse; when |forward.y| is 0.9 or more the x axis is used instead of y.
            final Vec3 reference = Math.abs(forward.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
            final Vec3 right = forward.cross(reference).normalize();
            final Vec3 up = right.cross(forward).normalize();
            final double angle = random.nextDouble() * Math.PI * 2.0;
            // Taking the square root spreads offsets evenly over a disc of radius 0.85 rather than
            // clustering them at the centre; for example a draw of 0.25 gives spread 0.425, and
            // the widest offset tilts the direction about 40 degrees from forward.
            final double spread = Math.sqrt(random.nextDouble()) * 0.85;
            final Vec3 direction = forward.add(right.scale(Math.cos(angle) * spread))
                    .add(up.scale(Math.sin(angle) * spread))
                    .normalize();
            // Speed is 1.2 to 2.6 plus 15% of the inherited speed; an inherited speed of 2.0 adds
            // 0.3, giving 1.5 to 2.9.
            final double speed = 1.2 + random.nextDouble() * 1.4 + inheritedVelocity.length() * 0.15;
            return direction.scale(speed);
        }
    }

    private static final class PelletBehavior implements ProjectileBehavior<PelletState> {
        @Override
        public void tickServer(final ProjectileServerContext<PelletState> context) {
            final ProjectileInstance projectile = context.projectile();
            // Once a pellet is in a hit or uncertain state it no longer moves; it only counts down
            // to removal.
            if (projectile.get(TestProjectiles.STATE) == TestProjectiles.STATE_HIT || projectile.get(TestProjectiles.STATE) == TestProjectiles.STATE_UNCERTAIN) {
                // If the hit state is set but no age was recorded, the current age becomes the
                // start and the countdown begins on the next tick.
                if (context.state().hitAge < 0) {
                    context.state().hitAge = projectile.ageTicks();
                    return;
                }
                // With the hit recorded at age 20, the pellet is discarded on the first tick at
                // age 26 or later.
                if (projectile.ageTicks() - context.state().hitAge >= 6) {
                    context.runtime().discard("pellet_hit");
                }
                return;
            }

            final Vec3 start = projectile.position();
            TestProjectileSupport.integrate(context);
            final Vec3 end = projectile.position();
            context.state().travelled += start.distanceTo(end);
            final Optional<ShaolibBlockHitResult> hit = TestProjectileSupport.broadThenNarrow(context, start, end);
            if (hit.isPresent()) {
                final ShaolibBlockHitResult result = hit.orElseThrow();
                // An uncertain raycast result is marked with its own state and color so it can be
                // told apart from a confirmed hit.
                TestProjectileSupport.hitAndLinger(
                        context,
                        result,
                        result.shaolibType() == ShaolibHitResultType.UNCERTAIN
                                ? TestProjectiles.STATE_UNCERTAIN
                                : TestProjectiles.STATE_HIT,
                        result.shaolibType() == ShaolibHitResultType.UNCERTAIN
                                ? TestProjectiles.COLOR_UNCERTAIN
                                : TestProjectiles.COLOR_SHRAPNEL_PELLET
                );
                // Recording the hit age here means the six-tick linger counts from the hit tick
                // itself.
                context.state().hitAge = projectile.ageTicks();
                return;
            }
            if (context.state().travelled >= 48.0) {
                context.runtime().discard("pellet_range");
            }
        }
    }
}
