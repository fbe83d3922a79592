/*
 * Registers a test projectile that flies under constant downward acceleration and, on striking a
 * block, sticks into the ground or into a body, then follows that anchor until it can't be
 * resolved or its block turns to air, after which it falls free again. tickServer chooses a path
 * each tick from the synced STATE value. Embedded projectiles go to tickEmbedded and lingering
 * ones to tickTerminal. Everything else, released projectiles included, takes a flight step: it
 * integrates motion, sweeps the moved segment for hits and then calls tryEmbed. The per-projectile
 * State holds the distance flown and the tick a linger began.
 */
package com.brabefen.shaolib.debug.projectile.test;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.api.projectile.ProjectileBehavior;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyIds;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModels;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class EmbedTestProjectile {
    private EmbedTestProjectile() {}

    /**
     * The factory lambda gives each projectile its own State, so travelled and terminalAge are
     * never shared between projectiles.
     */
    static ProjectileType createType() {
        return ShaolibProjectiles.register(
            ProjectileType.builder(Shaolib.id("test_embed"), (projectile, level) -> new State())
                .schema(TestProjectiles.COMMON_SCHEMA)
                .motionModel(ProjectileMotionModels.constantAcceleration(new Vec3(0.0, -0.03, 0.0)))
                .behavior(new Behavior())
                .orientationSync(ProjectileOrientationSync.MOVEMENT)
                .syncIntervalTicks(2)
                .maxLifetimeTicks(600)
                .build()
        );
    }

    private static final class State implements ProjectileServerState {
        /**
         * Path length summed over flight ticks; it is not reset on release, so a re-launched
         * projectile still counts the distance it flew before embedding.
         */
        private double travelled;
        /**
         * Age in ticks when a linger began; -1 means no start has been recorded yet.
         */
        private int terminalAge = -1;
    }

    private static final class Behavior implements ProjectileBehavior<State> {
        @Override
        public void tickServer(ProjectileServerContext<State> context) {
            ProjectileInstance projectile = context.projectile();
            int state = projectile.get(TestProjectiles.STATE);
            // state 6 is set once the projectile has embedded
            if (state == TestProjectiles.STATE_EMBEDDED || projectile.isEmbedded()) {
                tickEmbedded(context);
                return;
            }
            // A state matched neither here nor above, STATE_RELEASED included, falls through to
            // normal flight, so a released projectile can hit and embed again.
            if (state == TestProjectiles.STATE_GROUNDED
                || state == TestProjectiles.STATE_HIT
                || state == TestProjectiles.STATE_UNCERTAIN) {
                tickTerminal(context, TestProjectileSupport.HIT_TTL_TICKS);
                return;
            }

            // start is read before integrate moves the projectile, so the start-to-end segment is
            // exactly the path swept for hits this tick.
            Vec3 start = projectile.position();
            TestProjectileSupport.integrate(context);
            projectile.setOrientation(TestProjectileSupport.orientationFromVelocity(projectile.velocity()));

            Vec3 end = projectile.position();
            context.state().travelled += start.distanceTo(end);

            Optional<ShaolibBlockHitResult> hit = TestProjectileSupport.broadThenNarrow(context, start, end);
            if (hit.isPresent()) {
                ShaolibBlockHitResult result = hit.orElseThrow();
                // An UNCERTAIN result never embeds; it lingers with its own state and color, and
                // terminalAge is set here so tickTerminal counts from this tick.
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
                // When tryEmbed declines, which happens only for a body hit without a body id, the
                // hit falls back to a grounded linger.
                if (tryEmbed(context, result)) {
                    return;
                }
                TestProjectileSupport.hitAndLinger(context, result, TestProjectiles.STATE_GROUNDED, TestProjectiles.COLOR_GROUNDED);
                context.state().terminalAge = projectile.ageTicks();
                return;
            }

            // Checked only on ticks without a hit.
            if (context.state().travelled >= TestProjectileSupport.MAX_DISTANCE) {
                context.runtime().discard("max_distance");
            }
        }

        /**
         * Returns false only for a body hit whose body id is missing; in every other case it
         * embeds, into the body or, when there is no id, into the ground.
         */
        private static boolean tryEmbed(ProjectileServerContext<State> context, ShaolibBlockHitResult hit) {
            Optional<UUID> bodyId = hit.bodyId();
            if (hit.isBodyHit() && bodyId.isEmpty()) {
                return false;
            }

            // A non-body hit carries no id and is anchored to the ground UUID.
            UUID targetBodyId = bodyId.orElse(ProjectileBodyIds.GROUND_UUID);
            ProjectileInstance projectile = context.projectile();

            // A squared speed at or below 1e-6 (speed at most 0.001) gives no usable heading, so
            // +Z is used instead.
            Vec3 worldDirection = projectile.velocity().lengthSqr() > 1.0e-6
                ? projectile.velocity().normalize()
                : new Vec3(0.0, 0.0, 1.0);
            // orientation is stored in the target body's model space
            Vector3d localDirection = ProjectileBodyIds.isGround(targetBodyId)
                ? TestProjectileSupport.toJOML(worldDirection)
                : context.world()
                    .bodies()
                    .worldToModelDirection(context.level(), targetBodyId, TestProjectileSupport.toJOML(worldDirection), new Vector3d())
                    .orElseGet(() -> TestProjectileSupport.toJOML(worldDirection));
                // If the body transform yields nothing, the world direction is used. A near-zero
                // result (squared length under 1e-8) is replaced by +Z, so normalize never runs on
                // a zero vector.
                if (localDirection.lengthSquared() < 1.0e-8) {
                    localDirection.set(0.0, 0.0, 1.0);
                } else {
                    localDirection.normalize();
                }

            // rotationTo builds the rotation taking +Z onto the local direction; for example, a
            // projectile flying straight down, (0,-1,0), gets a 90° rotation about +X.
            Quaterniond orientationLocal = new Quaterniond().rotationTo(
                0.0, 0.0, 1.0,
                localDirection.x, localDirection.y, localDirection.z
            );
            // Ground embeds store world coordinates, while body embeds store the hit's model-space
            // location and block position.
            if (ProjectileBodyIds.isGround(targetBodyId)) {
                projectile.embedGround(hit.worldLocation(), hit.getBlockPos(), orientationLocal);
            } else {
                projectile.embed(targetBodyId, hit.localLocation(), hit.localBlockPos(), orientationLocal);
            }
            // The world position is pinned to the impact point and the velocity is zeroed, so the
            // projectile stops where it struck; the trail velocity is cleared to match.
            projectile.setPosition(hit.worldLocation());
            projectile.setVelocity(Vec3.ZERO);
            projectile.set(TestProjectiles.STATE, TestProjectiles.STATE_EMBEDDED);
            projectile.set(TestProjectiles.COLOR, TestProjectiles.COLOR_EMBED);
            projectile.set(TestProjectiles.TRAIL_VELOCITY, Vec3.ZERO);
            // Asks for a motion sync now instead of waiting for the regular 2-tick interval.
            context.runtime().requestMotionSync();
            return true;
        }

        /**
         * World position and velocity are recomputed from the embedding every tick, so a
         * projectile stuck in a moving body moves with it.
         */
        private static void tickEmbedded(ProjectileServerContext<State> context) {
            ProjectileInstance projectile = context.projectile();
            Optional<Vec3> worldPosition = projectile.embeddedWorldPosition(context.level(), context.world().bodies());
            Optional<Vec3> worldVelocity = projectile.embeddedWorldVelocity(context.level(), context.world().bodies());
            // Without a world position the anchor can't be resolved, so the projectile is released
            // from where it last was.
            if (worldPosition.isEmpty()) {
                release(context, projectile.position(), projectile.velocity());
                return;
            }

            Vec3 position = worldPosition.orElseThrow();
            // A missing velocity is treated as stationary.
            Vec3 velocity = worldVelocity.orElse(Vec3.ZERO);
            projectile.setPosition(position);
            projectile.setVelocity(velocity);
            projectile.set(TestProjectiles.TRAIL_VELOCITY, velocity);

            // the anchoring block was removed, so the projectile falls free
            BlockPos anchor = projectile.embeddedModelBlockPos();
            // Because of the isLoaded check, an anchor in an unloaded area never triggers a
            // release.
            if (context.level().isLoaded(anchor) && context.level().getBlockState(anchor).isAir()) {
                release(context, position, velocity);
            }
        }

        /**
         * clearEmbedded runs first so isEmbedded is false on the next tick; with STATE_RELEASED
         * set, the next tickServer call resumes flight under gravity from the given position and
         * velocity.
         */
        private static void release(ProjectileServerContext<State> context, Vec3 position, Vec3 velocity) {
            ProjectileInstance projectile = context.projectile();
            projectile.clearEmbedded();
            projectile.setPosition(position);
            projectile.setVelocity(velocity);
            projectile.setOrientation(TestProjectileSupport.orientationFromVelocity(velocity));
            projectile.set(TestProjectiles.STATE, TestProjectiles.STATE_RELEASED);
            projectile.set(TestProjectiles.COLOR, TestProjectiles.COLOR_RELEASED);
            projectile.set(TestProjectiles.TRAIL_VELOCITY, velocity);
            context.runtime().requestMotionSync();
        }

        /**
         * If no start age is recorded, this tick becomes the start and the method returns.
         * Otherwise TestProjectileSupport.tickTerminal decides from that start age and ttlTicks
         * whether to discard.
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
