/*
 * Builds the ProjectileServerContext handed to a projectile's behavior. It wraps the level and
 * projectile in four service records: runtime actions on the projectile, world access (cache,
 * raycasts, body queries, prefetch), chunk loading under a policy, and motion stepping. create
 * passes one WorldServices instance to both the context and StepServices, so step sweeps raycast
 * through the same world services the context exposes. Each record only stores its constructor
 * arguments and delegates. A fresh set of records is made on every create call, and nothing
 * persists between calls.
 */
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.api.cache.CachePrefetchReport;
import com.brabefen.shaolib.api.cache.ChunkPrefetchRequest;
import com.brabefen.shaolib.api.cache.ShaolibCache;
import com.brabefen.shaolib.api.cache.ShaolibCacheView;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueries;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueryServices;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadResult;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkServices;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModel;
import com.brabefen.shaolib.api.projectile.service.ProjectileRuntimeServices;
import com.brabefen.shaolib.api.projectile.service.ProjectileStepServices;
import com.brabefen.shaolib.api.projectile.service.ProjectileWorldServices;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.config.ShaolibConfigs;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class ProjectileServerContexts {
    private ProjectileServerContexts() {
    }

    /**
     * Checks all three arguments for null before any service is built. The motion model is read
     * from the projectile's type once and passed to both StepServices and the context, so stepping
     * and the context always use the same model.
     */
    static <S extends ProjectileServerState> ProjectileServerContext<S> create(
            ServerLevel level,
            ProjectileInstance projectile,
            S state
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(projectile, "projectile");
        Objects.requireNonNull(state, "state");
        var motionModel = projectile.type().motionModel();
        ProjectileRuntimeServices runtime = new RuntimeServices(projectile);
        ProjectileWorldServices world = new WorldServices(level);
        ProjectileChunkServices chunks = new ChunkServices(level, projectile);
        // StepServices receives the world services built just above, so integrateAndRaycast
        // raycasts against this same level.
        ProjectileStepServices steps = new StepServices(projectile, motionModel, world);
        return new ProjectileServerContext<>(level, projectile, state, motionModel, runtime, world, chunks, steps);
    }

    /**
     * Forwards discard and motion-sync requests straight to the wrapped projectile.
     */
    private record RuntimeServices(ProjectileInstance projectile) implements ProjectileRuntimeServices {
        private RuntimeServices {
            projectile = Objects.requireNonNull(projectile, "projectile");
        }

        @Override
        public void discard(String reason) {
            projectile.discard(reason);
        }

        @Override
        public void requestMotionSync() {
            projectile.requestMotionSync();
        }
    }

    /**
     * Bound to one level; every method resolves against the stored level at call time and the
     * record caches nothing.
     */
    private record WorldServices(ServerLevel level) implements ProjectileWorldServices {
        private WorldServices {
            level = Objects.requireNonNull(level, "level");
        }

        @Override
        public Optional<ShaolibCacheView> cache() {
            return ShaolibCache.view(level);
        }

        @Override
        public ShaolibCacheView cacheOrThrow() {
            return ShaolibCache.viewOrThrow(level);
        }

        @Override
        public ShaolibBlockHitResult raycast(
                Vec3 start,
                Vec3 end,
                RaycastOptions options) {
            return ShaolibRaycasts.raycast(this.level, start, end, options);
        }

        @Override
        public ProjectileBodyQueries bodies() {
            return ProjectileBodyQueryServices.get();
        }

        /**
         * Goes through cacheOrThrow rather than the Optional from cache(), so a level with no
         * cache view is not silently skipped.
         */
        @Override
        public CompletableFuture<CachePrefetchReport> prefetch(ChunkPrefetchRequest request) {
            return cacheOrThrow().prefetch(request);
        }
    }

    private record ChunkServices(ServerLevel level, ProjectileInstance projectile) implements ProjectileChunkServices {
        private ChunkServices {
            level = Objects.requireNonNull(level, "level");
            projectile = Objects.requireNonNull(projectile, "projectile");
        }

        /**
         * Only asks the level whether the chunk is present; it never starts a load.
         */
        @Override
        public boolean isLiveLoaded(int chunkX, int chunkZ) {
            return this.level.hasChunk(chunkX, chunkZ);
        }

        /**
         * Policies are checked in order. NEVER denies before any lookup. For every other policy, a
         * chunk that is already present is returned as alreadyLoaded. IF_ALREADY_LOADED denies
         * only when the chunk is absent. Any other policy falls through to a blocking load.
         * Example: IF_ALREADY_LOADED on an absent chunk gives deniedByPolicy, and on a present
         * chunk gives alreadyLoaded.
         */
        @Override
        public ProjectileChunkLoadResult ensureLiveLoaded(int chunkX, int chunkZ, ProjectileChunkLoadPolicy policy) {
            Objects.requireNonNull(policy, "policy");
            if (policy == ProjectileChunkLoadPolicy.NEVER) {
                var result = ProjectileChunkLoadResult.deniedByPolicy();
                logChunkLoad(chunkX, chunkZ, policy, result);
                return result;
            }

            // getChunkNow returns null unless the chunk is already loaded, so this probe loads
            // nothing.
            LevelChunk existing = this.level.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (existing != null) {
                var result = ProjectileChunkLoadResult.alreadyLoaded(existing);
                logChunkLoad(chunkX, chunkZ, policy, result);
                return result;
            }
            if (policy == ProjectileChunkLoadPolicy.IF_ALREADY_LOADED) {
                var result = ProjectileChunkLoadResult.deniedByPolicy();
                logChunkLoad(chunkX, chunkZ, policy, result);
                return result;
            }

            try {
                // getChunk loads the chunk on the calling thread when it is not present. A null
                // chunk and a thrown RuntimeException are both reported as failed instead of
                // propagating.
                LevelChunk loaded = this.level.getChunk(chunkX, chunkZ);
                var result = loaded == null
                        ? ProjectileChunkLoadResult.failed()
                        : ProjectileChunkLoadResult.loaded(loaded);
                logChunkLoad(chunkX, chunkZ, policy, result);
                return result;
            } catch (RuntimeException exception) {
                var result = ProjectileChunkLoadResult.failed();
                logChunkLoad(chunkX, chunkZ, policy, result);
                return result;
            }
        }

        /**
         * Each return path of ensureLiveLoaded calls this exactly once with its result. Output is
         * written only when the server debug flag for verbose projectile chunk loading is on.
         */
        private void logChunkLoad(
                int chunkX,
                int chunkZ,
                ProjectileChunkLoadPolicy policy,
                ProjectileChunkLoadResult result
        ) {
            if (!ShaolibConfigs.SERVER.debug.projectileChunkLoadVerbose()) {
                return;
            }
            Shaolib.LOGGER.info(
                    "[Shaolib][projectile-chunk-load] projectile={} type={} dim={} chunk=({}, {}) policy={} status={}",
                    this.projectile.id(),
                    this.projectile.type().id(),
                    this.level.dimension().location(),
                    chunkX,
                    chunkZ,
                    policy,
                    result.status()
            );
        }
    }

    /**
     * Holds the same world services as the context, so sweeps and direct raycasts hit the same
     * level.
     */
    private record StepServices(
            ProjectileInstance projectile,
            ProjectileMotionModel motionModel,
            ProjectileWorldServices world
    ) implements ProjectileStepServices {
        private StepServices {
            projectile = Objects.requireNonNull(projectile, "projectile");
            motionModel = Objects.requireNonNull(motionModel, "motionModel");
            world = Objects.requireNonNull(world, "world");
        }

        @Override
        public void integrateMotion(double scale) {
            this.motionModel.integrate(this.projectile, scale);
        }

        /**
         * Start position and velocity must be captured before integrateMotion, because the end
         * point is read from the same projectile after integration. The raycast then covers
         * exactly the segment moved this step. The velocity stored is the value before the step.
         */
        @Override
        public ProjectileSweepResult integrateAndRaycast(double scale, RaycastOptions options) {
            Vec3 start = this.projectile.position();
            Vec3 velocityBeforeSweep = this.projectile.velocity();
            integrateMotion(scale);
            Vec3 end = this.projectile.position();
            ShaolibBlockHitResult hit = this.world.raycast(start, end, options);
            return new ProjectileSweepResult(start, end, velocityBeforeSweep, hit);
        }
    }
}
