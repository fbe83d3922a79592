/*
 * Registers a test projectile with linear motion that steers toward the per-projectile TARGET
 * position each tick, with its turn limited by GUIDED_TURN_DEGREES. After steering, a tick
 * integrates motion, adds the step to the travelled distance and sweeps the moved segment for
 * block hits. On a hit it lingers in the hit or uncertain state for HIT_TTL_TICKS and is then
 * discarded. Without a hit, it is discarded once the summed distance reaches MAX_DISTANCE or it
 * comes within 2 blocks of the target.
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

final class GuidedTestProjectile {
    private GuidedTestProjectile() {}

    static ProjectileType createType() {
        return ShaolibProjectiles.register(
            ProjectileType.builder(Shaolib.id("test_guided"), (projectile, level) -> new State())
                .schema(TestProjectiles.COMMON_SCHEMA)
                .motionModel(ProjectileMotionModels.linear())
                .behavior(new Behavior())
                .syncIntervalTicks(2)
                .maxLifetimeTicks(240)
                .build()
        );
    }

    /**
     * travelled sums the flight distance; hitAge is the tick a linger began, -1 until set.
     */
    private static final class State implements ProjectileServerState {
        private double travelled;
        private int hitAge = -1;
    }

    private static final class Behavior implements ProjectileBehavior<State> {
        @Override
        public void tickServer(ProjectileServerContext<State> context) {
            ProjectileInstance projectile = context.projectile();
            if (projectile.get(TestProjectiles.STATE) == TestProjectiles.STATE_HIT
                || projectile.get(TestProjectiles.STATE) == TestProjectiles.STATE_UNCERTAIN) {
                // If a linger state shows up with no recorded age, this tick becomes the start and
                // the TTL counts from the next one.
                if (context.state().hitAge < 0) {
                    context.state().hitAge = projectile.ageTicks();
                    return;
                }
                if (projectile.ageTicks() - context.state().hitAge >= TestProjectileSupport.HIT_TTL_TICKS) {
                    context.runtime().discard("hit_ttl");
                }
                return;
            }

            // Steering runs before integrate, so this tick's movement already uses the corrected
            // velocity.
            steer(projectile);
            Vec3 start = projectile.position();
            TestProjectileSupport.integrate(context);
            Vec3 end = projectile.position();
            context.state().travelled += start.distanceTo(end);

            Optional<ShaolibBlockHitResult> hit = TestProjectileSupport.broadThenNarrow(context, start, end);
            if (hit.isPresent()) {
                ShaolibBlockHitResult result = hit.orElseThrow();
                // An UNCERTAIN result lingers in the uncertain state and color; any other hit uses
                // STATE_HIT with the guided color.
                TestProjectileSupport.hitAndLinger(
                    context,
                    result,
                    result.shaolibType() == ShaolibHitResultType.UNCERTAIN
                        ? TestProjectiles.STATE_UNCERTAIN
                        : TestProjectiles.STATE_HIT,
                    result.shaolibType() == ShaolibHitResultType.UNCERTAIN
                        ? TestProjectiles.COLOR_UNCERTAIN
                        : TestProjectiles.COLOR_GUIDED
                );
                context.state().hitAge = projectile.ageTicks();
                return;
            }

            // A squared distance below 4.0 means the projectile is within 2 blocks of the target.
            if (context.state().travelled >= TestProjectileSupport.MAX_DISTANCE || projectile.position().distanceToSqr(projectile.get(TestProjectiles.TARGET)) < 4.0) {
                context.runtime().discard("guided_done");
            }
        }

        private static void steer(ProjectileInstance projectile) {
            Vec3 velocity = projectile.velocity();
            double speed = velocity.length();
            // Steering is skipped when speed is below 1e-4 or the target is within 0.01 blocks
            // (squared 1e-4), since neither vector then gives a usable direction.
            if (speed < 1.0e-4) {
                return;
            }

            Vec3 desired = projectile.get(TestProjectiles.TARGET).subtract(projectile.position());
            if (desired.lengthSqr() < 1.0e-4) {
                return;
            }

            Vec3 currentDir = velocity.normalize();
            Vec3 desiredDir = desired.normalize();
            // The clamp keeps rounding error in the dot product from pushing acos outside [-1, 1],
            // where it would return NaN.
            double dot = Math.clamp(currentDir.dot(desiredDir), -1.0, 1.0);
            double angle = Math.acos(dot);
            double maxTurn = Math.toRadians(projectile.get(TestProjectiles.GUIDED_TURN_DEGREES));
            // Within the turn limit the projectile points straight at the target and keeps its
            // speed.
            if (angle <= maxTurn) {
                projectile.setVelocity(desiredDir.scale(speed));
                return;
            }

            // turn limited to maxTurn per tick, keeping the current speed
            double t = maxTurn / angle;
            // This is a renormalized linear blend of unit vectors, so the actual turn is close to
            // maxTurn but not exactly it: 90° off with a 10° limit gives t = 1/9 and a new heading
            // atan(1/8) ≈ 7.1° from the old one.
            Vec3 newDir = currentDir.scale(1.0 - t).add(desiredDir.scale(t)).normalize();
            projectile.setVelocity(newDir.scale(speed));
        }
    }
}
