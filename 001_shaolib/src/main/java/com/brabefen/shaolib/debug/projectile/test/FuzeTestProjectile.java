/*
 * Registers a test projectile that falls under a gentle constant downward acceleration. It
 * detonates at the first block hit found along its path or, failing that, once its age reaches the
 * per-projectile FUZE_DELAY value. detonate pins it in place, switches its state and color and
 * records the age in State; the projectile is discarded DETONATION_TTL_TICKS later.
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

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

final class FuzeTestProjectile {
    private FuzeTestProjectile() {}

    static ProjectileType createType() {
        return ShaolibProjectiles.register(
            ProjectileType.builder(Shaolib.id("test_fuze"), (projectile, level) -> new State())
                .schema(TestProjectiles.COMMON_SCHEMA)
                .motionModel(ProjectileMotionModels.constantAcceleration(new Vec3(0.0, -0.025, 0.0)))
                .behavior(new Behavior())
                .syncIntervalTicks(3)
                .maxLifetimeTicks(260)
                .build()
        );
    }

    /**
     * Age in ticks at detonation; -1 until detonate runs.
     */
    private static final class State implements ProjectileServerState {
        private int detonationAge = -1;
    }

    private static final class Behavior implements ProjectileBehavior<State> {
        @Override
        public void tickServer(ProjectileServerContext<State> context) {
            ProjectileInstance projectile = context.projectile();
            // state 3 marks a detonated projectile lingering before removal
            if (projectile.get(TestProjectiles.STATE) == TestProjectiles.STATE_DETONATED) {
                // detonate sets detonationAge in the same tick it sets the state, so the linger is
                // counted from detonation.
                if (projectile.ageTicks() - context.state().detonationAge >= TestProjectileSupport.DETONATION_TTL_TICKS) {
                    context.runtime().discard("detonated");
                }
                return;
            }

            Vec3 start = projectile.position();
            TestProjectileSupport.integrate(context);
            Vec3 end = projectile.position();
            Optional<ShaolibBlockHitResult> hit = TestProjectileSupport.broadThenNarrow(context, start, end);
            // An impact found this tick wins over the timer. Detonation happens at the hit point
            // rather than at the integrated end position, which may lie beyond the block.
            if (hit.isPresent()) {
                detonate(context, hit.orElseThrow().getLocation());
                return;
            }

            // Timer check: with FUZE_DELAY 40 and no hit, the projectile detonates in mid-air on
            // the tick its age reaches 40.
            if (projectile.ageTicks() >= projectile.get(TestProjectiles.FUZE_DELAY)) {
                detonate(context, projectile.position());
            }
        }

        private static void detonate(ProjectileServerContext<State> context, Vec3 position) {
            ProjectileInstance projectile = context.projectile();
            projectile.setPosition(position);
            projectile.setVelocity(Vec3.ZERO);
            projectile.set(TestProjectiles.STATE, TestProjectiles.STATE_DETONATED);
            projectile.set(TestProjectiles.COLOR, TestProjectiles.COLOR_FUZE);
            context.state().detonationAge = projectile.ageTicks();
            context.runtime().requestMotionSync();
        }
    }
}
