/*
 * Decides how an impact sweep treats cached block data compared with live world data, and limits
 * how many chunks it loads or prefetches per game tick. broadPhaseOptions sets up the broad
 * raycast to read live or cached blocks under a stale policy. acceptsBroadHitAsReal and
 * shouldRunNarrowPhase then judge the broad result. prefetchMissingCache asks the world cache for
 * absent chunks around the trace, and ensureLiveChunksForNarrow loads the chunks a narrow pass
 * needs. Both budgets are static counters shared by every instance under one lock, and they reset
 * whenever a call sees a game time different from the last one recorded.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

import com.brabefen.shaolib.api.cache.CacheAvailability;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQueryOptions;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.cache.ChunkPrefetchRequest;
import com.brabefen.shaolib.api.cache.StaleCachePolicy;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadResult;
import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTraceChunk;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.munitions.config.ShaolibMunitionsConfigs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class MunitionSweepAvailabilityPolicy {
    /**
     * Guards budgetTick and both per-tick counters, which all instances share.
     */
    private static final Object BUDGET_LOCK = new Object();
    /**
     * Starts at Long.MIN_VALUE so the first budget call normally sees a different game time and
     * zeroes the counters.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int syncChunkLoadsThisTick;
    private static int prefetchChunksThisTick;

    private final DirtyCacheResolution dirtyCacheResolution;
    private final MissingCacheAction missingCacheAction;
    /**
     * Radius in chunks around each base chunk: a radius of 1 covers a 3x3 square and 0 covers only
     * the base chunk itself.
     */
    private final int prefetchRadius;
    private final int maxSyncChunkLoadsPerTick;
    private final int maxPrefetchChunksPerTick;

    private MunitionSweepAvailabilityPolicy(
            DirtyCacheResolution dirtyCacheResolution,
            MissingCacheAction missingCacheAction,
            int prefetchRadius,
            int maxSyncChunkLoadsPerTick,
            int maxPrefetchChunksPerTick
    ) {
        // Only the two enums are null-checked; the int limits are stored as given, and a value of
        // zero or less disables that budget.
        this.dirtyCacheResolution = Objects.requireNonNull(dirtyCacheResolution, "dirtyCacheResolution");
        this.missingCacheAction = Objects.requireNonNull(missingCacheAction, "missingCacheAction");
        this.prefetchRadius = prefetchRadius;
        this.maxSyncChunkLoadsPerTick = maxSyncChunkLoadsPerTick;
        this.maxPrefetchChunksPerTick = maxPrefetchChunksPerTick;
    }

    /**
     * Reads the current server config each time it is called, so each policy holds a snapshot of
     * the values at creation.
     */
    public static MunitionSweepAvailabilityPolicy fromConfig() {
        final ShaolibMunitionsConfigs.ImpactSweep.Availability config = ShaolibMunitionsConfigs.SERVER.impactSweep.availability;
        return new MunitionSweepAvailabilityPolicy(
                config.dirtyCacheResolution(),
                config.missingCacheAction(),
                config.prefetchRadius(),
                config.maxSyncChunkLoadsPerTick(),
                config.maxPrefetchChunksPerTick()
        );
    }

    public RaycastOptions broadPhaseOptions(final RaycastOptions base) {
        // Only REJECT maps to REJECT_STALE; every other resolution lets the broad phase use stale
        // cache data.
        final StaleCachePolicy stalePolicy = dirtyCacheResolution == DirtyCacheResolution.REJECT
                ? StaleCachePolicy.REJECT_STALE
                : StaleCachePolicy.ALLOW_STALE;
        return RaycastOptions.builder(base)
                .blockSource(RaycastBlockSources.liveOrCache(CacheQueryOptions.builder().stalePolicy(stalePolicy).build()))
                .build();
    }

    /**
     * True only for a HIT under ACCEPT_HIT_AS_REAL whose data did not come from the live world;
     * live-world hits always return false here.
     */
    public boolean acceptsBroadHitAsReal(final ShaolibBlockHitResult broad) {
        return broad.shaolibType() == ShaolibHitResultType.HIT
                && dirtyCacheResolution == DirtyCacheResolution.ACCEPT_HIT_AS_REAL
                && broad.querySource() != CacheQuerySource.LIVE_WORLD;
    }

    /**
     * A HIT under REJECT that is dirty (dirty freshness or any dirty trace chunk) skips the narrow
     * phase. A MISS runs it only under NARROW_ON_DIRTY_TRACE with a dirty trace, and an UNCERTAIN
     * result additionally needs no missing trace chunks.
     */
    public boolean shouldRunNarrowPhase(final ShaolibBlockHitResult broad) {
        return switch (broad.shaolibType()) {
            case HIT -> !acceptsBroadHitAsReal(broad)
                    && (dirtyCacheResolution != DirtyCacheResolution.REJECT || !isDirty(broad));
            case MISS -> dirtyCacheResolution == DirtyCacheResolution.NARROW_ON_DIRTY_TRACE
                    && hasDirtyTrace(broad);
            case UNCERTAIN -> dirtyCacheResolution == DirtyCacheResolution.NARROW_ON_DIRTY_TRACE
                    && hasDirtyTrace(broad)
                    && broad.missingTraceChunks().isEmpty();
        };
    }

    public void prefetchMissingCache(final ProjectileServerContext<?> context, final ShaolibBlockHitResult broad) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(broad, "broad");
        if (missingCacheAction != MissingCacheAction.PREFETCH) {
            return;
        }

        // The LinkedHashSet drops duplicates but keeps trace order, which matters because a
        // partial budget later keeps only a leading prefix.
        final Set<RaycastTraceChunk> baseChunks = new LinkedHashSet<>(broad.missingTraceChunks());
        // Fallback when the trace lists no missing chunks but the hit itself reports MISSING and
        // is not waiting on a store restore: prefetch around the hit block's chunk.
        if (baseChunks.isEmpty()
                && broad.availability() == CacheAvailability.MISSING
                && broad.querySource() != CacheQuerySource.STORE_RESTORE_PENDING) {
            baseChunks.add(RaycastTraceChunk.containing(broad.getBlockPos()));
        }
        if (baseChunks.isEmpty()) {
            return;
        }

        final List<ChunkPrefetchRequest.ChunkPos> chunks = expandedPrefetchChunks(context.level(), baseChunks);
        // The budget may grant fewer chunks than requested; only the first reserved entries in
        // expansion order are sent.
        final int reserved = reservePrefetch(context.level(), chunks.size());
        if (reserved <= 0) {
            return;
        }

        final ChunkPrefetchRequest request = new ChunkPrefetchRequest(chunks.subList(0, reserved));
        context.world().cache().ifPresent(cache -> cache.prefetch(request));
    }

    public boolean ensureLiveChunksForNarrow(
            final ProjectileServerContext<?> context,
            final ShaolibBlockHitResult broad,
            final ProjectileChunkLoadPolicy projectileLoadPolicy
    ) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(broad, "broad");
        Objects.requireNonNull(projectileLoadPolicy, "projectileLoadPolicy");

        // Stops at the first chunk that cannot be made live and returns false; chunks loaded
        // earlier in the loop stay loaded.
        for (final RaycastTraceChunk chunk : chunksRequiredForNarrow(broad)) {
            if (context.chunks().isLiveLoaded(chunk.chunkX(), chunk.chunkZ())) {
                continue;
            }

            // The policy is computed per chunk, so a sync-load slot is consumed only for chunks
            // that are not already live.
            final ProjectileChunkLoadPolicy effectivePolicy =
                    effectiveChunkLoadPolicy(context.level(), projectileLoadPolicy);
            final ProjectileChunkLoadResult result = context.chunks()
                    .ensureLiveLoaded(chunk.chunkX(), chunk.chunkZ(), effectivePolicy);
            if (!result.liveAvailable()) {
                return false;
            }
        }
        return true;
    }

    private ProjectileChunkLoadPolicy effectiveChunkLoadPolicy(
            final ServerLevel level,
            final ProjectileChunkLoadPolicy projectileLoadPolicy
    ) {
        // NEVER passes through without touching the budget. Any other caller policy becomes
        // SYNC_LOAD while a slot remains, and IF_ALREADY_LOADED once the tick's slots are used up.
        if (projectileLoadPolicy == ProjectileChunkLoadPolicy.NEVER) {
            return ProjectileChunkLoadPolicy.NEVER;
        }

        return tryReserveSyncChunkLoad(level)
                ? ProjectileChunkLoadPolicy.SYNC_LOAD
                : ProjectileChunkLoadPolicy.IF_ALREADY_LOADED;
    }

    private Set<RaycastTraceChunk> chunksRequiredForNarrow(final ShaolibBlockHitResult broad) {
        final Set<RaycastTraceChunk> chunks = new LinkedHashSet<>(broad.nonLiveTraceChunks());
        // The impacted block's chunk is added when no non-live trace chunk exists or when the
        // result is a hit, so a hit always checks the block it struck.
        if (chunks.isEmpty() || broad.shaolibType() == ShaolibHitResultType.HIT) {
            chunks.add(RaycastTraceChunk.containing(impactedBlockPos(broad)));
        }
        return chunks;
    }

    private static BlockPos impactedBlockPos(final ShaolibBlockHitResult hit) {
        // Body hits use their local block position rather than the world position.
        return hit.isBodyHit() ? hit.localBlockPos() : hit.getBlockPos();
    }

    private static boolean isDirty(final ShaolibBlockHitResult hit) {
        return hit.freshness() == CacheFreshness.DIRTY || hasDirtyTrace(hit);
    }

    private static boolean hasDirtyTrace(final ShaolibBlockHitResult hit) {
        return !hit.dirtyTraceChunks().isEmpty();
    }

    private List<ChunkPrefetchRequest.ChunkPos> expandedPrefetchChunks(
            final ServerLevel level,
            final Set<RaycastTraceChunk> baseChunks
    ) {
        final Set<ChunkPrefetchRequest.ChunkPos> expanded = new LinkedHashSet<>();
        for (final RaycastTraceChunk chunk : baseChunks) {
            // With radius 1, each base chunk yields 9 positions; two adjacent base chunks (0,0)
            // and (1,0) yield 12 unique ones. Only chunks the level does not already have are
            // kept.
            for (int dz = -prefetchRadius; dz <= prefetchRadius; dz++) {
                for (int dx = -prefetchRadius; dx <= prefetchRadius; dx++) {
                    final int chunkX = chunk.chunkX() + dx;
                    final int chunkZ = chunk.chunkZ() + dz;
                    if (!level.hasChunk(chunkX, chunkZ)) {
                        expanded.add(new ChunkPrefetchRequest.ChunkPos(chunkX, chunkZ));
                    }
                }
            }
        }
        return new ArrayList<>(expanded);
    }

    private boolean tryReserveSyncChunkLoad(final ServerLevel level) {
        // A limit of zero or less refuses every sync load without taking the lock.
        if (maxSyncChunkLoadsPerTick <= 0) {
            return false;
        }
        synchronized (BUDGET_LOCK) {
            resetBudgetIfNeeded(level);
            if (syncChunkLoadsThisTick >= maxSyncChunkLoadsPerTick) {
                return false;
            }
            syncChunkLoadsThisTick++;
            return true;
        }
    }

    private int reservePrefetch(final ServerLevel level, final int requested) {
        // Zero is returned without taking the lock when nothing is requested or the prefetch
        // budget is disabled.
        if (requested <= 0 || maxPrefetchChunksPerTick <= 0) {
            return 0;
        }
        synchronized (BUDGET_LOCK) {
            resetBudgetIfNeeded(level);
            // Clamped at zero because another instance with a higher limit may already have pushed
            // the shared counter past this one's limit. Example: limit 8, used 5, request 6 gives
            // remaining 3, reserved 3, and the counter becomes 8.
            final int remaining = Math.max(0, maxPrefetchChunksPerTick - prefetchChunksThisTick);
            final int reserved = Math.min(requested, remaining);
            prefetchChunksThisTick += reserved;
            return reserved;
        }
    }

    private static void resetBudgetIfNeeded(final ServerLevel level) {
        // The budget window is one game tick of the given level.
        final long tick = level.getGameTime();
        if (budgetTick == tick) {
            return;
        }
        budgetTick = tick;
        syncChunkLoadsThisTick = 0;
        prefetchChunksThisTick = 0;
    }
}
