/*
 * Defines and registers a debug projectile type that falls under constant downward acceleration
 * and, each server tick, moves one step while raycasting its swept segment against cached blocks
 * only. The synced fields STATE, COLOR and RADIUS describe the bolt to clients, while
 * DebugBoltState keeps server-only distance and impact timing. On a HIT or UNCERTAIN result, the
 * bolt is pinned at the hit point, stopped, recoloured and taken out of the flying state, then
 * discarded IMPACT_TTL_TICKS later. A bolt that travels MAX_DISTANCE without an impact is
 * discarded.
 */
package com.brabefen.shaolib.debug.projectile;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.api.cache.CacheQueryOptions;
import com.brabefen.shaolib.api.cache.QuerySourcePolicy;
import com.brabefen.shaolib.api.cache.StaleCachePolicy;
import com.brabefen.shaolib.api.projectile.ProjectileBehavior;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileSweepResult;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataAccessor;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSerializers;
import com.brabefen.shaolib.api.projectile.data.ProjectileSyncPolicy;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModels;
import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.RaycastUncertaintyPolicy;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;

import net.minecraft.world.phys.Vec3;

public final class DebugProjectiles {
    /**
     * tickServer treats any STATE value other than STATE_FLYING as impacted.
     */
    public static final int STATE_FLYING = 0;
    public static final int STATE_HIT = 1;
    public static final int STATE_UNCERTAIN = 2;

    /**
     * ARGB colours written to COLOR along with the matching state.
     */
    public static final int COLOR_FLYING = 0xCC3BA7FF;
    public static final int COLOR_HIT = 0xCCFF3333;
    public static final int COLOR_UNCERTAIN = 0xCCFFB02E;

    /**
     * One shared builder: each accessor is defined on it before DEBUG_BOLT calls build(), which
     * static field order above guarantees.
     */
    private static final ProjectileDataSchema.Builder DEBUG_BOLT_SCHEMA_BUILDER = ProjectileDataSchema.builder();

    /**
     * State and colour use RELIABLE_DELTA because they change on impact; radius is never changed
     * after spawn, so SPAWN_ONLY suffices.
     */
    public static final ProjectileDataAccessor<Integer> STATE = DEBUG_BOLT_SCHEMA_BUILDER.define(
        "state",
        ProjectileDataSerializers.INT,
        STATE_FLYING,
        ProjectileSyncPolicy.RELIABLE_DELTA);
    public static final ProjectileDataAccessor<Integer> COLOR = DEBUG_BOLT_SCHEMA_BUILDER.define(
        "color",
        ProjectileDataSerializers.INT,
        COLOR_FLYING,
        ProjectileSyncPolicy.RELIABLE_DELTA);
    public static final ProjectileDataAccessor<Float> RADIUS = DEBUG_BOLT_SCHEMA_BUILDER.define(
        "radius",
        ProjectileDataSerializers.FLOAT,
        0.125F,
        ProjectileSyncPolicy.SPAWN_ONLY);

    /**
     * Registration happens during class initialisation. The 160-tick lifetime caps the bolt
     * regardless of distance, and the periodic sync runs every 5 ticks.
     */
    public static final ProjectileType DEBUG_BOLT = ShaolibProjectiles.register(ProjectileType.builder(
        Shaolib.id("debug_bolt"),
        (projectile, level) -> new DebugBoltState()
    ).schema(DEBUG_BOLT_SCHEMA_BUILDER.build())
        .motionModel(ProjectileMotionModels.constantAcceleration(new Vec3(0.0, -0.03, 0.0)))
        .behavior(new DebugBoltBehavior())
        .syncIntervalTicks(5)
        .maxLifetimeTicks(160)
        .build());

    private DebugProjectiles() {
    }

    /**
     * Empty on purpose: calling it forces class initialisation, which registers DEBUG_BOLT.
     */
    public static void register() {
    }

    private static final class DebugBoltState implements ProjectileServerState {
        /**
         * -1 means no impact tick has been recorded yet.
         */
        private int impactAge = -1;
        /**
         * Sum of sweep distances, compared against MAX_DISTANCE.
         */
        private double travelled;
    }

    private static final class DebugBoltBehavior implements ProjectileBehavior<DebugBoltState> {
        private static final double MAX_DISTANCE = 96.0;
        private static final int IMPACT_TTL_TICKS = 10;
        private static final CacheQueryOptions CACHE_ONLY = CacheQueryOptions.builder()
            .sourcePolicy(QuerySourcePolicy.CACHE_ONLY)
            .stalePolicy(StaleCachePolicy.ALLOW_STALE)
            .build();
        /**
         * WORLD_ONLY means the sweep is tested against blocks, and maxSteps bounds the work done
         * by one raycast.
         */
        private static final RaycastOptions RAYCAST_OPTIONS = RaycastOptions.builder()
            .blockSource(RaycastBlockSources.cacheOnly(CACHE_ONLY))
            .includeFluids(true)
            .uncertaintyPolicy(RaycastUncertaintyPolicy.STOP_AS_UNCERTAIN)
            .targetMode(RaycastTargetMode.WORLD_ONLY)
            .maxSteps(256)
            .build();

        @Override
        public void tickServer(ProjectileServerContext<DebugBoltState> context) {
            ProjectileInstance projectile = context.projectile();
            DebugBoltState state = context.state();
            // After an impact, no further motion or raycasting happens; only the removal countdown
            // runs.
            if (projectile.get(STATE) != STATE_FLYING) {
                tickImpact(context);
                return;
            }

            // Advances one step of 1.0 and raycasts the swept segment; the distance is added even
            // on the tick that hits.
            ProjectileSweepResult sweep = context.steps().integrateAndRaycast(1.0, RAYCAST_OPTIONS);
            state.travelled += sweep.distance();
            ShaolibBlockHitResult hit = sweep.result();
            if (hit.shaolibType() == ShaolibHitResultType.HIT) {
                impact(context, hit.getLocation(), STATE_HIT, COLOR_HIT);
            } else if (hit.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
                impact(context, hit.getLocation(), STATE_UNCERTAIN, COLOR_UNCERTAIN);
            } else if (state.travelled >= MAX_DISTANCE) {
                context.runtime().discard("max_distance");
            }
        }

        private static void tickImpact(ProjectileServerContext<DebugBoltState> context) {
            ProjectileInstance projectile = context.projectile();
            DebugBoltState state = context.state();
            // Covers STATE being non-flying without impact() having recorded the age; the age is
            // taken now and the countdown starts next tick.
            if (state.impactAge < 0) {
                state.impactAge = projectile.ageTicks();
                return;
            }
            // For example, an impact at age 40 is discarded on the first tick at age 50 or more.
            if (projectile.ageTicks() - state.impactAge >= IMPACT_TTL_TICKS) {
                context.runtime().discard("impact_ttl");
            }
        }

        private static void impact(
            ProjectileServerContext<DebugBoltState> context,
            Vec3 location,
            int state,
            int color
        ) {
            ProjectileInstance projectile = context.projectile();
            // The bolt is snapped to the hit point with zero velocity, and a motion sync is
            // requested so clients see the stop instead of waiting for the 5-tick interval.
            projectile.setPosition(location);
            projectile.setVelocity(Vec3.ZERO);
            projectile.set(STATE, state);
            projectile.set(COLOR, color);
            context.state().impactAge = projectile.ageTicks();
            context.runtime().requestMotionSync();
        }
    }
}
