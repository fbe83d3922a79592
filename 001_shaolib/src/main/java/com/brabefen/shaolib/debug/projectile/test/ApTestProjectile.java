/*
 * Registers a server-side test projectile that falls under constant downward acceleration. When it
 * strikes a block or body it first tries to ricochet, then tries to punch through by destroying
 * the struck block, and otherwise stops. Each server tick dispatches on the synced state value. An
 * embedded projectile follows its anchor and is released if the anchor block turns to air. A
 * terminal projectile counts down a linger time. A flying one integrates motion and checks the
 * segment it just travelled for hits. A per-projectile State holds the distance travelled, the
 * penetration and ricochet counts, and the tick at which it entered a terminal state. The
 * ricochet, penetrate, embed and release paths each request a motion sync so clients see the
 * change at once.
 */
package com.brabefen.shaolib.debug.projectile.test;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.api.block.BlockDamagePermissions;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.projectile.ProjectileBehavior;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Shaolib projectile-system test type.
 *
 * <p>On impact the projectile ricochets, penetrates the hit block, or embeds into the ground or a
 * body. It is a debug type for exercising Shaolib's projectile subsystem.</p>
 */
final class ApTestProjectile {
    /**
     * Caps the number of blocks destroyed on the way through; once it is reached, tryPenetrate
     * refuses and an impact ends in a stop.
     */
    private static final int MAX_PENETRATIONS = 32;
    /**
     * Allows at most one ricochet per projectile; a later glancing hit goes on to penetration or
     * stop.
     */
    private static final int MAX_RICOCHETS = 1;

    private ApTestProjectile() {
    }

    static ProjectileType createType() {
        // The factory gives each projectile a fresh State. Gravity is 0.02 per tick squared
        // downward, clients sync every 3 ticks, and lifetime is capped at 360 ticks.
        return ShaolibProjectiles.register(ProjectileType.builder(Shaolib.id("test_ap"), (projectile, level) -> new State())
                .schema(TestProjectiles.COMMON_SCHEMA)
                .motionModel(ProjectileMotionModels.constantAcceleration(new Vec3(0.0, -0.02, 0.0)))
                .behavior(new Behavior())
                .syncIntervalTicks(3)
                .maxLifetimeTicks(360)
                .build());
    }

    private static final class State implements ProjectileServerState {
        /**
         * Sum of each tick's straight-line distance, compared with MAX_DISTANCE to discard the
         * projectile.
         */
        private double travelled;
        private int penetrations;
        private int ricochets;
        /**
         * Age at which a terminal state began; -1 means not yet recorded, and tickTerminal fills
         * it in on its first call.
         */
        private int terminalAge = -1;
    }

    private static final class Behavior implements ProjectileBehavior<State> {
        @Override
        public void tickServer(ProjectileServerContext<State> context) {
            ProjectileInstance projectile = context.projectile();
            int state = projectile.get(TestProjectiles.STATE);
            // Checks both the synced state and the instance's embedded flag, so an embedded
            // projectile follows its anchor even if the state value differs.
            if (state == TestProjectiles.STATE_EMBEDDED || projectile.isEmbedded()) {
                tickEmbedded(context);
                return;
            }
            // Terminal states never move again; they only count down until the projectile is
            // discarded.
            if (state == TestProjectiles.STATE_GROUNDED || state == TestProjectiles.STATE_HIT || state == TestProjectiles.STATE_UNCERTAIN) {
                tickTerminal(context);
                return;
            }

            // Sampling the position before and after integration lets the hit test cover the whole
            // segment moved this tick.
            Vec3 start = projectile.position();
            TestProjectileSupport.integrate(context);
            Vec3 end = projectile.position();
            // Distance is added before the hit test, so it counts the full segment even on a tick
            // that hits.
            context.state().travelled += start.distanceTo(end);

            Optional<ShaolibBlockHitResult> hit = TestProjectileSupport.broadThenNarrow(context, start, end);
            if (hit.isPresent()) {
                ShaolibBlockHitResult result = hit.orElseThrow();
                // An UNCERTAIN result is not resolved physically. The projectile lingers with the
                // uncertain colour, and its age is recorded now so tickTerminal starts counting on
                // the next tick.
                if (result.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
                    TestProjectileSupport.hitAndLinger(context, result, TestProjectiles.STATE_UNCERTAIN, TestProjectiles.COLOR_UNCERTAIN);
                    context.state().terminalAge = projectile.ageTicks();
                    return;
                }
                resolveImpact(context, result);
                return;
            }
            // Distance is checked only on ticks with no hit.
            if (context.state().travelled >= TestProjectileSupport.MAX_DISTANCE) {
                context.runtime().discard("max_distance");
            }
        }

        private static void resolveImpact(ProjectileServerContext<State> context, ShaolibBlockHitResult hit) {
            ProjectileInstance projectile = context.projectile();
            Vec3 velocity = projectile.velocity();
            double speed = velocity.length();
            // Below speed 0.25 there is no ricochet or penetration attempt, and the projectile
            // stops at once.
            if (speed < 0.25) {
                stop(context, hit);
                return;
            }

            // Falls back to straight up when the hit normal has near-zero length, so normalize is
            // never applied to a zero vector.
            Vec3 normal = hit.worldNormal().lengthSqr() > 1.0E-6 ? hit.worldNormal().normalize() : new Vec3(0.0, 1.0, 0.0);
            Vec3 direction = velocity.normalize();
            // incidence is the cosine between the flight direction and the inward normal: 1 for a
            // head-on hit, near 0 for a grazing one. A direction of (0, -0.1, 0.995) on a floor
            // normal of (0, 1, 0) gives 0.1.
            double incidence = -direction.dot(normal);

            // Ricochet is tried first, so a fast grazing hit bounces even when it could also
            // penetrate.
            if (tryRicochet(context, hit, normal, incidence)) {
                return;
            }
            if (tryPenetrate(context, hit, direction, incidence, speed)) {
                return;
            }
            stop(context, hit);
        }

        private static boolean tryRicochet(ProjectileServerContext<State> context, ShaolibBlockHitResult hit, Vec3 normal, double incidence) {
            ProjectileInstance projectile = context.projectile();
            Vec3 velocity = projectile.velocity();
            // Needs speed of at least 0.9 and an incidence from 0 to 0.22, which is a hit within
            // about 12.7 degrees of the surface.
            if (context.state().ricochets >= MAX_RICOCHETS || velocity.length() < 0.9 || incidence < 0.0 || incidence > 0.22) {
                return false;
            }
            // Mirrors the velocity across the surface (v minus 2(v·n)n) and keeps 62% of its
            // speed, so a speed of 1.0 leaves 0.62.
            Vec3 reflected = velocity.subtract(normal.scale(2.0 * velocity.dot(normal))).scale(0.62);
            // Rejects a bounce slower than 0.3, since 0.3 squared is 0.09.
            if (reflected.lengthSqr() < 0.09) {
                return false;
            }
            // The new position starts 0.08 from the hit point along the new direction, so the next
            // sweep begins off the surface it just left.
            projectile.setPosition(hit.worldLocation().add(reflected.normalize().scale(0.08)));
            projectile.setVelocity(reflected);
            projectile.set(TestProjectiles.STATE, TestProjectiles.STATE_RICOCHET);
            projectile.set(TestProjectiles.COLOR, TestProjectiles.COLOR_RICOCHET);
            projectile.set(TestProjectiles.TRAIL_VELOCITY, reflected);
            context.state().ricochets++;
            context.runtime().requestMotionSync();
            return true;
        }

        private static boolean tryPenetrate(ProjectileServerContext<State> context, ShaolibBlockHitResult hit, Vec3 direction, double incidence, double speed) {
            ProjectileInstance projectile = context.projectile();
            if (context.state().penetrations >= MAX_PENETRATIONS) {
                return false;
            }

            // Required speed is a base of 1.25 for bodies or 1.05 for world blocks, plus up to
            // 0.65 for an oblique hit, plus the block cost. Flooring incidence at 0.18 caps the
            // angle penalty at 0.82 × 0.65 ≈ 0.53. A head-on stone hit (hardness 1.5) needs 1.05 +
            // 0 + 0.27 + 0 = 1.32.
            double effectiveIncidence = Math.max(0.18, incidence);
            double requiredSpeed = hit.isBodyHit() ? 1.25 : 1.05;
            requiredSpeed += (1.0 - effectiveIncidence) * 0.65;
            requiredSpeed += blockBreakCost(context, hit, effectiveIncidence);

            // Too slow returns false, so resolveImpact falls through to stop.
            if (speed < requiredSpeed) {
                return false;
            }
            // Penetration also needs the block actually destroyed; if breaking is refused, the
            // projectile stops instead.
            if (!tryDestroyImpactedBlock(context, hit)) {
                return false;
            }

            // Keeps 84% of the velocity head-on; at incidence 0.5 it keeps 0.84 − 0.5 × 0.24 =
            // 0.72, and at the 0.18 floor about 0.64.
            double retained = Math.clamp(0.84 - (1.0 - effectiveIncidence) * 0.24, 0.42, 0.84);
            Vec3 newVelocity = projectile.velocity().scale(retained);
            // Moves 0.42 past the hit point along the incoming direction, into the space of the
            // broken block.
            projectile.setPosition(hit.worldLocation().add(direction.scale(0.42)));
            projectile.setVelocity(newVelocity);
            projectile.set(TestProjectiles.STATE, TestProjectiles.STATE_PENETRATED);
            projectile.set(TestProjectiles.COLOR, TestProjectiles.COLOR_PENETRATED);
            projectile.set(TestProjectiles.TRAIL_VELOCITY, newVelocity);
            context.state().penetrations++;
            context.runtime().requestMotionSync();
            return true;
        }

        private static void stop(ProjectileServerContext<State> context, ShaolibBlockHitResult hit) {
            // tryEmbed fails only for a body hit without a body id; in that case the projectile
            // lingers as grounded instead.
            if (!tryEmbed(context, hit)) {
                TestProjectileSupport.hitAndLinger(context, hit, TestProjectiles.STATE_GROUNDED, TestProjectiles.COLOR_AP);
            }
            // The terminal age is recorded whether the projectile embedded or lingered, so the
            // grounded countdown starts from this tick.
            context.state().terminalAge = context.projectile().ageTicks();
        }

        private static double blockBreakCost(ProjectileServerContext<State> context, ShaolibBlockHitResult hit, double effectiveIncidence) {
            // Only live-world hits can be broken; any other query source makes the cost infinite,
            // which blocks penetration.
            if (hit.querySource() != CacheQuerySource.LIVE_WORLD) {
                return Double.POSITIVE_INFINITY;
            }
            BlockPos blockPos = impactedBlockPos(hit);
            if (!context.level().isLoaded(blockPos)) {
                return Double.POSITIVE_INFINITY;
            }
            BlockState state = context.level().getBlockState(blockPos);
            // Air adds no cost, though tryDestroyImpactedBlock still refuses air, so penetration
            // fails there anyway.
            if (state.isAir()) {
                return 0.0;
            }
            float destroySpeed = state.getDestroySpeed(context.level(), blockPos);
            // A negative destroy speed marks an unbreakable block such as bedrock, so it can never
            // be penetrated.
            if (destroySpeed < 0.0f) {
                return Double.POSITIVE_INFINITY;
            }
            // Hardness times 0.18, clamped to 0.08..4.0, plus up to 0.35 for an oblique hit;
            // obsidian (hardness 50) reaches the 4.0 cap.
            double hardnessCost = Math.clamp(destroySpeed * 0.18, 0.08, 4.0);
            return hardnessCost + (1.0 - effectiveIncidence) * 0.35;
        }

        private static boolean tryDestroyImpactedBlock(ProjectileServerContext<State> context, ShaolibBlockHitResult hit) {
            if (hit.querySource() != CacheQuerySource.LIVE_WORLD) {
                return false;
            }
            BlockPos blockPos = impactedBlockPos(hit);
            if (!context.level().isLoaded(blockPos)) {
                return false;
            }
            BlockState state = context.level().getBlockState(blockPos);
            // The checks short-circuit in order, so destroyBlock runs only after the permission
            // check passes. Drops are produced only for world hits, not body hits.
            return !state.isAir()
                    && state.getDestroySpeed(context.level(), blockPos) >= 0.0f
                    && BlockDamagePermissions.canDestroyImpactedBlock(context.level(), hit, blockPos)
                    && context.level().destroyBlock(blockPos, !hit.isBodyHit());
        }

        private static BlockPos impactedBlockPos(ShaolibBlockHitResult hit) {
            // A body hit addresses the block in the body's model coordinates, and a world hit uses
            // the world block position.
            return hit.isBodyHit() ? hit.localBlockPos() : hit.getBlockPos();
        }

        private static boolean tryEmbed(ProjectileServerContext<State> context, ShaolibBlockHitResult hit) {
            Optional<UUID> bodyId = hit.bodyId();
            // A body hit with no body id cannot be anchored; a world hit falls back to the ground
            // id.
            if (hit.isBodyHit() && bodyId.isEmpty()) {
                return false;
            }

            UUID targetBodyId = bodyId.orElse(ProjectileBodyIds.GROUND_UUID);
            ProjectileInstance projectile = context.projectile();
            // Falls back to +Z when the projectile is nearly stationary, so normalize never meets
            // a zero vector.
            Vec3 worldDirection = projectile.velocity().lengthSqr() > 1.0E-6 ? projectile.velocity().normalize() : new Vec3(0.0, 0.0, 1.0);
            // A ground embed keeps the world direction. A body embed converts it into the body's
            // model frame and uses the world direction if the conversion returns nothing.
            Vector3d localDirection = ProjectileBodyIds.isGround(targetBodyId)
                    ? TestProjectileSupport.toJOML(worldDirection)
                    : context.world().bodies().worldToModelDirection(context.level(), targetBodyId, TestProjectileSupport.toJOML(worldDirection), new Vector3d())
                    .orElseGet(() -> TestProjectileSupport.toJOML(worldDirection));
            if (localDirection.lengthSquared() < 1.0E-8) {
                localDirection.set(0.0, 0.0, 1.0);
            } else {
                localDirection.normalize();
            }
            // The orientation rotates the +Z axis onto the flight direction in the anchor's frame.
            Quaterniond orientationLocal = new Quaterniond().rotationTo(0.0, 0.0, 1.0, localDirection.x, localDirection.y, localDirection.z);

            if (ProjectileBodyIds.isGround(targetBodyId)) {
                projectile.embedGround(hit.worldLocation(), hit.getBlockPos(), orientationLocal);
            } else {
                projectile.embed(targetBodyId, hit.localLocation(), hit.localBlockPos(), orientationLocal);
            }
            // Velocity is zeroed so the projectile rests; from the next tick, tickEmbedded takes
            // its position from the anchor.
            projectile.setPosition(hit.worldLocation());
            projectile.setVelocity(Vec3.ZERO);
            projectile.set(TestProjectiles.STATE, TestProjectiles.STATE_EMBEDDED);
            projectile.set(TestProjectiles.COLOR, TestProjectiles.COLOR_AP);
            projectile.set(TestProjectiles.TRAIL_VELOCITY, Vec3.ZERO);
            context.runtime().requestMotionSync();
            return true;
        }

        private static void tickEmbedded(ProjectileServerContext<State> context) {
            ProjectileInstance projectile = context.projectile();
            Optional<Vec3> worldPosition = projectile.embeddedWorldPosition(context.level(), context.world().bodies());
            Optional<Vec3> worldVelocity = projectile.embeddedWorldVelocity(context.level(), context.world().bodies());
            // Without an anchor position, the projectile is released at its last stored position
            // and velocity.
            if (worldPosition.isEmpty()) {
                release(context, projectile.position(), projectile.velocity());
                return;
            }

            Vec3 position = worldPosition.orElseThrow();
            // Missing velocity defaults to zero, and the synced trail velocity follows the
            // anchor's motion.
            Vec3 velocity = worldVelocity.orElse(Vec3.ZERO);
            projectile.setPosition(position);
            projectile.setVelocity(velocity);
            projectile.set(TestProjectiles.TRAIL_VELOCITY, velocity);

            // The block the projectile is stuck in was removed: let it fly again.
            BlockPos anchor = projectile.embeddedModelBlockPos();
            // The check runs only while the anchor is loaded, so an unloaded anchor never releases
            // the projectile.
            if (context.level().isLoaded(anchor) && context.level().getBlockState(anchor).isAir()) {
                release(context, position, velocity);
            }
        }

        private static void release(ProjectileServerContext<State> context, Vec3 position, Vec3 velocity) {
            ProjectileInstance projectile = context.projectile();
            // The embed is cleared first so the next tick's embedded check routes to flight.
            // RELEASED is not a terminal state, so normal integration and hit testing resume.
            projectile.clearEmbedded();
            projectile.setPosition(position);
            projectile.setVelocity(velocity);
            projectile.setOrientation(TestProjectileSupport.orientationFromVelocity(velocity));
            projectile.set(TestProjectiles.STATE, TestProjectiles.STATE_RELEASED);
            projectile.set(TestProjectiles.COLOR, TestProjectiles.COLOR_RELEASED);
            projectile.set(TestProjectiles.TRAIL_VELOCITY, velocity);
            context.runtime().requestMotionSync();
        }

        private static void tickTerminal(ProjectileServerContext<State> context) {
            // The first terminal tick without a recorded age only records it and returns. After
            // that, the shared helper decides when GROUND_TTL_TICKS has passed.
            if (context.state().terminalAge < 0) {
                context.state().terminalAge = context.projectile().ageTicks();
                return;
            }
            if (TestProjectileSupport.tickTerminal(context, context.state().terminalAge, TestProjectileSupport.GROUND_TTL_TICKS)) {
                context.runtime().discard("terminal_ttl");
            }
        }
    }
}
