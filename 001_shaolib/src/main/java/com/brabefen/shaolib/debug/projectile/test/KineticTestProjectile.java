/*
 * Registers a test projectile that falls under constant downward acceleration and can ricochet off
 * blocks. Each flying or bounced tick integrates motion, adds the step to the travelled distance
 * and sweeps the segment for hits. An uncertain hit lingers; any other hit goes to tryBounce, and
 * one that can't bounce lingers as grounded. Any other state counts as terminal and is discarded
 * GROUND_TTL_TICKS after it began, and a projectile reaching MAX_DISTANCE without a hit is
 * discarded.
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

final class KineticTestProjectile {
    private KineticTestProjectile() {}

    static ProjectileType createType() {
        return ShaolibProjectiles.register(
            ProjectileType.builder(Shaolib.id("test_kinetic"), (projectile, level) -> new State())
                .schema(TestProjectiles.COMMON_SCHEMA)
                .motionModel(ProjectileMotionModels.constantAcceleration(new Vec3(0.0, -0.03, 0.0)))
                .behavior(new Behavior())
                .syncIntervalTicks(3)
                .maxLifetimeTicks(300)
                .build()
        );
    }

    private static final class State implements ProjectileServerState {
        private double travelled;
        /**
         * Ricochets done so far; tryBounce refuses once this reaches 2.
         */
        private int bounces;
        private int terminalAge = -1;
    }

    private static final class Behavior implements ProjectileBehavior<State> {
        @Override
        public void tickServer(ProjectileServerContext<State> context) {
            ProjectileInstance projectile = context.projectile();
            // STATE_BOUNCED keeps flying just like STATE_FLYING; every other state is treated as
            // terminal.
            if (projectile.get(TestProjectiles.STATE) != TestProjectiles.STATE_FLYING
                && projectile.get(TestProjectiles.STATE) != TestProjectiles.STATE_BOUNCED) {
                tickTerminal(context, TestProjectileSupport.GROUND_TTL_TICKS);
                return;
            }

            Vec3 start = projectile.position();
            TestProjectileSupport.integrate(context);
            Vec3 end = projectile.position();

            context.state().travelled += start.distanceTo(end);
            Optional<ShaolibBlockHitResult> hit = TestProjectileSupport.broadThenNarrow(context, start, end);
            if (hit.isPresent()) {
                ShaolibBlockHitResult result = hit.orElseThrow();
                if (result.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
                    TestProjectileSupport.hitAndLinger(
                        context,
                        result,
                        TestProjectiles.STATE_UNCERTAIN,
                        TestProjectiles.COLOR_UNCERTAIN
                    );
                    context.state().terminalAge = projectile.ageTicks();
                    return;
                }
                // A successful bounce returns without setting terminalAge, so the projectile keeps
                // flying on the next tick.
                if (!tryBounce(context, result)) {
                    TestProjectileSupport.hitAndLinger(context, result, TestProjectiles.STATE_GROUNDED, TestProjectiles.COLOR_GROUNDED);
                    context.state().terminalAge = projectile.ageTicks();
                }
                return;
            }

            if (context.state().travelled >= TestProjectileSupport.MAX_DISTANCE) {
                context.runtime().discard("max_distance");
            }
        }

        private static boolean tryBounce(ProjectileServerContext<State> context, ShaolibBlockHitResult hit) {
            ProjectileInstance projectile = context.projectile();
            Vec3 velocity = projectile.velocity();
            double speed = velocity.length();
            // At most two bounces, and only at a speed of 0.55 or more.
            if (context.state().bounces >= 2 || speed < 0.55) {
                return false;
            }

            Vec3 normal = hit.worldNormal();
            // A near-zero normal gives no surface to reflect off, so the hit grounds instead.
            if (normal.lengthSqr() < 1.0e-6) {
                return false;
            }

            // only shallow, grazing impacts ricochet
            Vec3 unitNormal = normal.normalize();
            // incidence is the cosine between the reversed velocity and the normal; a negative
            // value means moving away from the surface, and the 0.45 cap admits only paths within
            // about 26.7° of the surface plane.
            double incidence = -velocity.normalize().dot(unitNormal);
            if (incidence < 0.0 || incidence > 0.45) {
                return false;
            }

            // Reflection v − 2(v·n)n, then scaled to 68% speed. For example, v = (1, -0.3, 0) on n
            // = (0, 1, 0) has incidence ≈ 0.29, reflects to (1, 0.3, 0) and scales to (0.68,
            // 0.204, 0), speed ≈ 0.71, which still allows another bounce.
            Vec3 reflected = velocity.subtract(unitNormal.scale(2.0 * velocity.dot(unitNormal)))
                .scale(0.68);
            // Moving the start 0.05 off the impact point along the new direction means the next
            // sweep doesn't begin on the struck surface.
            projectile.setPosition(hit.getLocation().add(reflected.normalize().scale(0.05)));
            projectile.setVelocity(reflected);
            projectile.set(TestProjectiles.STATE, TestProjectiles.STATE_BOUNCED);
            projectile.set(TestProjectiles.COLOR, TestProjectiles.COLOR_BOUNCE);
            context.state().bounces++;
            context.runtime().requestMotionSync();
            return true;
        }

        /**
         * If no start age is recorded, this tick becomes the start; otherwise
         * TestProjectileSupport.tickTerminal decides from that age and ttlTicks whether to
         * discard.
         */
        private static void tickTerminal(ProjectileServerContext<State> context, int ttlTicks) {
            if (context.state().terminalAge < 0) {
                context.state().terminalAge = context.projectile().ageTicks();
                return;
            }
            if (TestProjectileSupport.tickTerminal(context, context.state().terminalAge, ttlTicks)) {
                context.runtime().discard("terminal_ttl");
            }
        }
    }
}
