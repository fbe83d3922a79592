/*
 * Defines a test projectile that falls under constant downward acceleration, adds up the distance
 * it flies, and skips off liquid surfaces a limited number of times. On each server tick, Behavior
 * either waits out a terminal state or moves the projectile. After moving, it checks the segment
 * between the old and new positions for a block hit. A hit makes it bounce or settle into a
 * grounded or uncertain terminal state. With no hit, it is discarded once the distance cap is
 * reached. Per-projectile State holds the distance flown, the bounce count and the age at which
 * the terminal state began.
 */
package com.brabefen.shaolib.debug.projectile.test;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.api.projectile.ProjectileBehavior;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModels;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

final class WaterBouncerTestProjectile {
    /**
     * The cap is checked before the counter is incremented, so at most five bounces happen and the
     * next qualifying water hit grounds the projectile instead.
     */
    private static final int MAX_BOUNCES = 5;

    private WaterBouncerTestProjectile() {
    }

    /**
     * The factory lambda gives each projectile its own fresh State. Gravity acts only on y, with a
     * magnitude of 0.028. Motion syncs every 2 ticks, and the projectile lives at most 340 ticks.
     */
    static ProjectileType createType() {
        return ShaolibProjectiles.register(ProjectileType.builder(Shaolib.id("test_water_bouncer"), (projectile, level) -> new State())
                .schema(TestProjectiles.COMMON_SCHEMA)
                .motionModel(ProjectileMotionModels.constantAcceleration(new Vec3(0.0, -0.028, 0.0)))
                .behavior(new Behavior())
                .syncIntervalTicks(2)
                .maxLifetimeTicks(340)
                .build());
    }

    private static final class State implements ProjectileServerState {
        private double travelled;
        private int bounces;
        /**
         * A value of -1 means no terminal age has been recorded yet; tickTerminal fills it in on
         * the first terminal tick if the hit path did not.
         */
        private int terminalAge = -1;
    }

    private static final class Behavior implements ProjectileBehavior<State> {
        @Override
        public void tickServer(ProjectileServerContext<State> context) {
            ProjectileInstance projectile = context.projectile();
            int state = projectile.get(TestProjectiles.STATE);
            // States 1 and 4 are terminal: the projectile only lingers until its timeout
            if (state == TestProjectiles.STATE_GROUNDED || state == TestProjectiles.STATE_UNCERTAIN) {
                tickTerminal(context);
                return;
            }

            // Distance is the straight line between the positions before and after integrate, so
            // curved flight is summed as one chord per tick.
            Vec3 start = projectile.position();
            TestProjectileSupport.integrate(context);
            Vec3 end = projectile.position();
            context.state().travelled += start.distanceTo(end);

            // Only this tick's start-to-end segment is tested, so the hit check follows exactly
            // the path just moved.
            Optional<ShaolibBlockHitResult> hit = TestProjectileSupport.broadThenNarrow(context, start, end);
            if (hit.isPresent()) {
                ShaolibBlockHitResult result = hit.orElseThrow();
                // An uncertain hit ends the flight without trying a bounce, even if the block hit
                // is liquid.
                if (result.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
                    TestProjectileSupport.hitAndLinger(context, result, TestProjectiles.STATE_UNCERTAIN, TestProjectiles.COLOR_UNCERTAIN);
                    // Recording the age on the hit tick means the linger timeout counts from the
                    // hit itself rather than from the next terminal tick.
                    context.state().terminalAge = projectile.ageTicks();
                    return;
                }
                // Any hit that fails the bounce test, including solid blocks, grounds the
                // projectile.
                if (!tryWaterBounce(context, result)) {
                    TestProjectileSupport.hitAndLinger(context, result, TestProjectiles.STATE_GROUNDED, TestProjectiles.COLOR_GROUNDED);
                    context.state().terminalAge = projectile.ageTicks();
                }
                // Returning after any hit skips the distance check on that tick.
                return;
            }

            if (context.state().travelled >= TestProjectileSupport.MAX_DISTANCE) {
                context.runtime().discard("max_distance");
            }
        }

        /**
         * Returns true only for a downward hit on an upward-facing liquid face, with fewer than
         * MAX_BOUNCES done and speed at least 0.35. Example: incoming (0.5, -0.4, 0) has speed
         * 0.64 and gives outgoing (0.44, 0.368, 0), since 0.4 * 0.72 + 0.08 = 0.368.
         */
        private static boolean tryWaterBounce(ProjectileServerContext<State> context, ShaolibBlockHitResult hit) {
            ProjectileInstance projectile = context.projectile();
            Vec3 velocity = projectile.velocity();
            if (!isWaterSurfaceHit(hit, velocity)) {
                return false;
            }
            if (context.state().bounces >= MAX_BOUNCES || velocity.length() < 0.35) {
                return false;
            }

            Vec3 outgoing = new Vec3(velocity.x * 0.88, Math.abs(velocity.y) * 0.72 + 0.08, velocity.z * 0.88);
            if (outgoing.lengthSqr() < 0.08) {
                return false;
            }

            // The bounce point is moved 0.08 along the new direction, so the next tick's segment
            // starts off the surface rather than on it.
            projectile.setPosition(hit.worldLocation().add(outgoing.normalize().scale(0.08)));
            projectile.setVelocity(outgoing);
            // The bounced state and trail velocity are read by the client to switch the trail to
            // splash particles and aim them.
            projectile.set(TestProjectiles.STATE, TestProjectiles.STATE_BOUNCED);
            projectile.set(TestProjectiles.COLOR, TestProjectiles.COLOR_WATER);
            projectile.set(TestProjectiles.TRAIL_VELOCITY, outgoing);
            context.state().bounces++;
            // Position and velocity were set directly here, outside the motion model, so an
            // immediate motion sync is requested.
            context.runtime().requestMotionSync();
            return true;
        }

        /**
         * Requires a liquid block, a face normal whose y is above 0.35, and a downward speed above
         * 0.02. Liquid side faces, or hits while rising, do not count.
         */
        private static boolean isWaterSurfaceHit(ShaolibBlockHitResult hit, Vec3 velocity) {
            if (!TestProjectileSupport.isLiquid(hit)) {
                return false;
            }
            return hit.worldNormal().y > 0.35 && velocity.y < -0.02;
        }

        private static void tickTerminal(ProjectileServerContext<State> context) {
            // If no age was stored when the state turned terminal, the current age is stored now
            // and the timeout check starts next tick.
            if (context.state().terminalAge < 0) {
                context.state().terminalAge = context.projectile().ageTicks();
                return;
            }
            // The support helper is given the start age and GROUND_TTL_TICKS; the projectile is
            // discarded once it reports the time is up.
            if (TestProjectileSupport.tickTerminal(context, context.state().terminalAge, TestProjectileSupport.GROUND_TTL_TICKS)) {
                context.runtime().discard("terminal_ttl");
            }
        }
    }
}
