/*
 * Casts a ray between two points in a server level against blocks and, optionally, fluids read
 * through a pluggable block source, and against bodies through a resolver, then merges the two
 * results. Block tracing walks the grid either exactly (a DDA cell walk) or in fixed-length
 * strides. Every visited cell goes through testCell, which samples the source, records where the
 * data came from in a per-trace TraceAccumulator, and clips the block and fluid shapes. Results
 * that touched non-live, dirty or missing chunks carry those chunk sets. An exhausted step budget,
 * or an unavailable sample under the stopping policy, yields an uncertain result in place of a hit
 * or miss.
 */
package com.brabefen.shaolib.api.raycast;

import com.brabefen.shaolib.api.cache.CacheAvailability;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQuerySource;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static entry points; the private constructor keeps it from being instantiated.
 */
public final class ShaolibRaycasts {

    private ShaolibRaycasts() {
    }

    public static ShaolibBlockHitResult raycast(ServerLevel level, Vec3 start, Vec3 end) {
        return raycast(level, start, end, RaycastOptions.defaults());
    }

    /**
     * blockHit is null whenever the target mode excludes the world, so WORLD_ONLY and
     * WORLD_AND_BODY rely on includesWorld() being true for them. In WORLD_AND_BODY, an empty body
     * result returns the block result unchanged; otherwise resolve() picks between the two.
     * BODY_ONLY with no body result gives a zero-step miss at end without touching any block.
     */
    public static ShaolibBlockHitResult raycast(ServerLevel level, Vec3 start, Vec3 end, RaycastOptions options) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(options, "options");

        ShaolibBlockHitResult blockHit = options.targetMode().includesWorld()
                ? raycastBlocks(level, start, end, options)
                : null;
        Optional<ShaolibBlockHitResult> bodyHit = options.targetMode().includesBody()
                ? options.bodyResolver().raycast(level, start, end, options)
                : Optional.empty();
        return switch (options.targetMode()) {
            case WORLD_ONLY -> Objects.requireNonNull(blockHit);
            case BODY_ONLY -> bodyHit.orElseGet(() -> missWithoutSampling(start, end, options));
            case WORLD_AND_BODY -> bodyHit
                    .map(hit -> resolve(start, Objects.requireNonNull(blockHit), hit, options.resolvePolicy()))
                    .orElse(blockHit);
        };
    }

    /**
     * Each of the three clip helpers changes only the block source and fluid flag; every other
     * option keeps the builder's defaults.
     */
    public static ShaolibBlockHitResult clipCacheOnly(ServerLevel level, Vec3 start, Vec3 end, boolean includeFluids) {
        return raycast(level, start, end, RaycastOptions.builder()
                .blockSource(RaycastBlockSources.cacheOnly())
                .includeFluids(includeFluids)
                .build());
    }

    public static ShaolibBlockHitResult clipLiveOrCache(ServerLevel level, Vec3 start, Vec3 end, boolean includeFluids) {
        return raycast(level, start, end, RaycastOptions.builder()
                .blockSource(RaycastBlockSources.liveOrCache())
                .includeFluids(includeFluids)
                .build());
    }

    public static ShaolibBlockHitResult clipLiveOnly(ServerLevel level, Vec3 start, Vec3 end, boolean includeFluids) {
        return raycast(level, start, end, RaycastOptions.builder()
                .blockSource(RaycastBlockSources.liveOnly())
                .includeFluids(includeFluids)
                .build());
    }

    /**
     * Converts the library result into the vanilla BlockHitResult type for callers that expect it.
     */
    public static BlockHitResult vanilla(ShaolibBlockHitResult hit) {
        return Objects.requireNonNull(hit, "hit").toVanilla();
    }

    private static @NotNull ShaolibBlockHitResult raycastBlocks(ServerLevel level, Vec3 start, Vec3 end, RaycastOptions options) {
        return switch (options.samplingMethod()) {
            case PRECISE_DDA -> preciseDda(level, start, end, options);
            case SPARSE_STEP -> sparseStep(level, start, end, options);
        };
    }

    /**
     * Uses the parameter t in [0, 1] along the segment. stepScale is the t needed to cross one
     * whole cell on that axis, and next is the t of the next boundary crossing. For example, x
     * from 0.25 to 2.25 gives stepScaleX 0.5 and nextX 0.375, so the walk leaves cell 0 at t 0.375
     * and cell 1 at 0.875, and the next crossing at 1.375 lies past the end.
     */
    private static @NotNull ShaolibBlockHitResult preciseDda(ServerLevel level, Vec3 start, Vec3 end, RaycastOptions options) {
        TraceAccumulator accumulator = new TraceAccumulator();
        ClipContext context = context(start, end, options);
        Direction missDirection = missDirection(start, end);
        // A zero-length ray samples nothing and reports a miss with zero steps.
        if (start.equals(end)) {
            return miss(end, missDirection, BlockPos.containing(end), options, accumulator, 0);
        }

        // Both endpoints are pushed outward by a tiny epsilon so cells touched exactly at the ends are traversed.
        double endX = Mth.lerp(-1.0E-7D, end.x, start.x);
        double endY = Mth.lerp(-1.0E-7D, end.y, start.y);
        double endZ = Mth.lerp(-1.0E-7D, end.z, start.z);
        double startX = Mth.lerp(-1.0E-7D, start.x, end.x);
        double startY = Mth.lerp(-1.0E-7D, start.y, end.y);
        double startZ = Mth.lerp(-1.0E-7D, start.z, end.z);
        int x = Mth.floor(startX);
        int y = Mth.floor(startY);
        int z = Mth.floor(startZ);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, y, z);

        // steps counts sampled cells, and the start cell is the first one.
        int steps = 1;
        ShaolibBlockHitResult hit = testCell(level, start, end, mutable, context, options, accumulator, steps);
        if (hit != null) {
            return hit;
        }

        double deltaX = endX - startX;
        double deltaY = endY - startY;
        double deltaZ = endZ - startZ;
        int stepX = Mth.sign(deltaX);
        int stepY = Mth.sign(deltaY);
        int stepZ = Mth.sign(deltaZ);
        // A still axis gets Double.MAX_VALUE as its scale in place of dividing by zero.
        double stepScaleX = stepX == 0 ? Double.MAX_VALUE : (double) stepX / deltaX;
        double stepScaleY = stepY == 0 ? Double.MAX_VALUE : (double) stepY / deltaY;
        double stepScaleZ = stepZ == 0 ? Double.MAX_VALUE : (double) stepZ / deltaZ;
        double nextX = stepScaleX * (stepX > 0 ? 1.0D - Mth.frac(startX) : Mth.frac(startX));
        double nextY = stepScaleY * (stepY > 0 ? 1.0D - Mth.frac(startY) : Mth.frac(startY));
        double nextZ = stepScaleZ * (stepZ > 0 ? 1.0D - Mth.frac(startZ) : Mth.frac(startZ));

        while (steps < options.maxSteps()) {
            // Once every next crossing lies beyond t = 1, the segment ends inside the current
            // cell, so the trace finished without a hit.
            if (nextX > 1.0D && nextY > 1.0D && nextZ > 1.0D) {
                return miss(end, missDirection, BlockPos.containing(end), options, accumulator, steps);
            }

            // Steps the axis whose boundary comes first. On a tie the later axis in X, Y, Z order
            // is stepped.
            if (nextX < nextY) {
                if (nextX < nextZ) {
                    x += stepX;
                    nextX += stepScaleX;
                } else {
                    z += stepZ;
                    nextZ += stepScaleZ;
                }
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += stepScaleY;
            } else {
                z += stepZ;
                nextZ += stepScaleZ;
            }

            steps++;
            hit = testCell(level, start, end, mutable.set(x, y, z), context, options, accumulator, steps);
            if (hit != null) {
                return hit;
            }
        }

        // The budget may run out exactly as the segment ends, and that is still an ordinary miss.
        // Otherwise the walk stopped early and the result is uncertain.
        if (nextX > 1.0D && nextY > 1.0D && nextZ > 1.0D) {
            return miss(end, missDirection, BlockPos.containing(end), options, accumulator, steps);
        }

        return truncated(mutable, missDirection, options, accumulator, steps);
    }

    /**
     * Reports the last visited cell as uncertain. The synthetic unavailable sample carries the
     * freshness and query source gathered so far. lastCell is copied with immutable() because
     * callers pass the reused mutable position.
     */
    private static ShaolibBlockHitResult truncated(
            BlockPos lastCell,
            Direction missDirection,
            RaycastOptions options,
            TraceAccumulator accumulator,
            int steps) {
        RaycastBlockSample synthetic = RaycastBlockSample.unavailable(
                CacheAvailability.UNAVAILABLE,
                accumulator.freshness(),
                accumulator.querySource(),
                options.blockSource().mode());
        return withTrace(ShaolibBlockHitResult.uncertain(Vec3.atCenterOf(lastCell), missDirection, lastCell.immutable(), synthetic, steps), accumulator);
    }

    /**
     * Samples the cell under a point every sparseStep blocks along the ray. Cells the ray only
     * crosses between two sample points are not tested. Consecutive samples in the same cell are
     * tested once and do not use up a step.
     */
    private static @NotNull ShaolibBlockHitResult sparseStep(ServerLevel level, Vec3 start, Vec3 end, RaycastOptions options) {
        TraceAccumulator accumulator = new TraceAccumulator();
        ClipContext context = context(start, end, options);
        Direction missDirection = missDirection(start, end);
        double distance = start.distanceTo(end);
        // Segments shorter than the epsilon count as zero length and miss without sampling.
        if (distance <= 1.0E-7D) {
            return miss(end, missDirection, BlockPos.containing(end), options, accumulator, 0);
        }

        Vec3 direction = end.subtract(start).normalize();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Long.MIN_VALUE marks that no cell has been tested yet. Cells are compared by their
        // packed asLong form.
        long lastBlock = Long.MIN_VALUE;
        int steps = 0;
        boolean sampledEnd = false;

        // When travelled reaches or passes distance, the exact end point is used. For example,
        // distance 3 with step 1 samples travelled 0, 1, 2 and then end itself.
        for (double travelled = 0.0D; travelled <= distance && steps < options.maxSteps(); travelled += options.sparseStep()) {
            Vec3 point = travelled >= distance ? end : start.add(direction.scale(travelled));
            sampledEnd = travelled >= distance;
            mutable.set(point.x, point.y, point.z);
            if (mutable.asLong() == lastBlock) {
                continue;
            }
            lastBlock = mutable.asLong();
            steps++;
            ShaolibBlockHitResult hit = testCell(level, start, end, mutable, context, options, accumulator, steps);
            if (hit != null) {
                return hit;
            }
        }

        // The stride can step past end without landing on it. For example, distance 2.5 with step
        // 1 samples 0, 1 and 2, so the end cell is tested here. If maxSteps is already used up,
        // the end cell stays untested and the result is uncertain.
        if (!sampledEnd && steps < options.maxSteps()) {
            mutable.set(end.x, end.y, end.z);
            if (mutable.asLong() != lastBlock) {
                steps++;
                ShaolibBlockHitResult hit = testCell(level, start, end, mutable, context, options, accumulator, steps);
                if (hit != null) {
                    return hit;
                }
            }
        } else if (!sampledEnd && BlockPos.containing(end).asLong() != lastBlock) {
            return truncated(mutable, missDirection, options, accumulator, steps);
        }
        return miss(end, missDirection, BlockPos.containing(end), options, accumulator, steps);
    }

    /**
     * Returns null to let the walk continue. The sample is recorded before any checks, so
     * unavailable cells still appear in the trace chunk sets.
     */
    private static @Nullable ShaolibBlockHitResult testCell(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            BlockPos pos,
            ClipContext context,
            RaycastOptions options,
            TraceAccumulator accumulator,
            int steps) {
        RaycastBlockSample sample = options.blockSource().sample(level, pos, context, options);
        accumulator.record(pos, sample);
        if (!sample.isAvailable()) {
            // Under any policy other than STOP_AS_UNCERTAIN, an unavailable cell is skipped as if
            // empty.
            return options.uncertaintyPolicy() == RaycastUncertaintyPolicy.STOP_AS_UNCERTAIN
                    ? withTrace(ShaolibBlockHitResult.uncertain(Vec3.atCenterOf(pos), missDirection(start, end), pos.immutable(), sample, steps), accumulator)
                    : null;
        }

        ShaolibBlockHitResult nearest = null;
        // The block and fluid shapes are clipped against the whole start–end segment at this cell.
        // When both hit, the closer one wins, and an equal distance keeps the block hit.
        BlockHitResult blockHit = sample.blockShape().clip(start, end, pos);
        if (blockHit != null) {
            nearest = ShaolibBlockHitResult.fromVanilla(blockHit, RaycastHitSource.BLOCK, sample, steps);
        }
        if (options.includeFluids()) {
            BlockHitResult fluidHit = sample.fluidShape().clip(start, end, pos);
            if (fluidHit != null) {
                ShaolibBlockHitResult fluid = ShaolibBlockHitResult.fromVanilla(fluidHit, RaycastHitSource.FLUID, sample, steps);
                if (nearest == null || distanceSq(start, fluid) < distanceSq(start, nearest)) {
                    nearest = fluid;
                }
            }
        }
        return nearest == null ? null : withTrace(nearest, accumulator);
    }

    /**
     * When neither side is a HIT, an uncertain result is preferred, checking the block side first,
     * and plain misses fall back to the block result. Otherwise the policy decides; for NEAREST at
     * equal distance, the block hit wins.
     */
    private static ShaolibBlockHitResult resolve(
            Vec3 start,
            ShaolibBlockHitResult blockHit,
            ShaolibBlockHitResult bodyHit,
            RaycastResolvePolicy policy) {
        boolean blockMiss = blockHit.shaolibType() != ShaolibHitResultType.HIT;
        boolean bodyMiss = bodyHit.shaolibType() != ShaolibHitResultType.HIT;
        if (blockMiss && bodyMiss) {
            if (blockHit.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
                return blockHit;
            }
            if (bodyHit.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
                return bodyHit;
            }
            return blockHit;
        }

        return switch (policy) {
            case BLOCK_FIRST -> blockMiss ? bodyHit : blockHit;
            case BODY_FIRST -> bodyMiss ? blockHit : bodyHit;
            case NEAREST -> blockMiss ? bodyHit : bodyMiss ? blockHit
                    : distanceSq(start, bodyHit) < distanceSq(start, blockHit) ? bodyHit : blockHit;
        };
    }

    /**
     * The plain miss is kept unless some recorded sample was dirty. Only then is it rebuilt with
     * the accumulated freshness, query source and chunk sets.
     */
    private static ShaolibBlockHitResult miss(
            Vec3 end,
            Direction direction,
            BlockPos blockPos,
            RaycastOptions options,
            TraceAccumulator accumulator,
            int steps) {
        ShaolibBlockHitResult miss = ShaolibBlockHitResult.miss(end, direction, blockPos, options, steps);
        if (accumulator.freshness() == CacheFreshness.FRESH) {
            return miss;
        }
        return ShaolibBlockHitResult.builder(miss.getLocation(), miss.getDirection(), miss.getBlockPos())
                .shaolibType(ShaolibHitResultType.MISS)
                .hitSource(RaycastHitSource.MISS)
                .blockSourceMode(options.blockSource().mode())
                .freshness(accumulator.freshness())
                .querySource(accumulator.querySource())
                .traceChunks(accumulator.nonLiveTraceChunks(), accumulator.dirtyTraceChunks(), accumulator.missingTraceChunks())
                .steps(steps)
                .build();
    }

    /**
     * A result is rebuilt with the chunk sets only when at least one set is non-empty; otherwise
     * it is returned as is.
     */
    private static ShaolibBlockHitResult withTrace(ShaolibBlockHitResult hit, TraceAccumulator accumulator) {
        if (!accumulator.hasTraceChunks()) {
            return hit;
        }
        return ShaolibBlockHitResult.builder(hit)
                .traceChunks(accumulator.nonLiveTraceChunks(), accumulator.dirtyTraceChunks(), accumulator.missingTraceChunks())
                .build();
    }

    /**
     * Used only when no body hit was found in BODY_ONLY mode, so it reports zero steps.
     */
    private static ShaolibBlockHitResult missWithoutSampling(Vec3 start, Vec3 end, RaycastOptions options) {
        return ShaolibBlockHitResult.miss(end, missDirection(start, end), BlockPos.containing(end), options, 0);
    }

    /**
     * Built once per trace and handed to every sample call so the block source uses the same
     * start, end and fluid mode.
     */
    private static ClipContext context(Vec3 start, Vec3 end, RaycastOptions options) {
        ClipContext.Fluid fluid = options.includeFluids() ? ClipContext.Fluid.WATER : ClipContext.Fluid.NONE;
        return new ClipContext(start, end, ClipContext.Block.COLLIDER, fluid, (Entity) null);
    }

    /**
     * Points from end back toward start, that is, the face the ray would enter by. A ray moving
     * along +X gives WEST.
     */
    private static Direction missDirection(Vec3 start, Vec3 end) {
        Vec3 delta = start.subtract(end);
        return Direction.getNearest(delta.x, delta.y, delta.z);
    }

    /**
     * A vanilla MISS counts as infinitely far, so a real hit always wins distance comparisons
     * against it.
     */
    private static double distanceSq(Vec3 start, ShaolibBlockHitResult hit) {
        if (hit.getType() == HitResult.Type.MISS) {
            return Double.MAX_VALUE;
        }
        return start.distanceToSqr(hit.getLocation());
    }

    /**
     * Per-trace state, created afresh by each block walk and shared by every testCell and result
     * builder in that walk. Freshness becomes DIRTY after the first dirty sample and stays DIRTY.
     * The query source is the first one that is not UNAVAILABLE. The linked sets record each chunk
     * once, in the order it was first visited.
     */
    private static final class TraceAccumulator {
        private CacheFreshness freshness = CacheFreshness.FRESH;
        private CacheQuerySource querySource = CacheQuerySource.UNAVAILABLE;
        private final Set<RaycastTraceChunk> nonLiveTraceChunks = new LinkedHashSet<>();
        private final Set<RaycastTraceChunk> dirtyTraceChunks = new LinkedHashSet<>();
        private final Set<RaycastTraceChunk> missingTraceChunks = new LinkedHashSet<>();

        private void record(BlockPos pos, RaycastBlockSample sample) {
            RaycastTraceChunk chunk = RaycastTraceChunk.containing(pos);
            if (sample.querySource() != CacheQuerySource.LIVE_WORLD) {
                nonLiveTraceChunks.add(chunk);
            }
            if (sample.freshness() == CacheFreshness.DIRTY) {
                freshness = CacheFreshness.DIRTY;
                dirtyTraceChunks.add(chunk);
            }
            // A chunk counts as missing only when the sample is unavailable and marked MISSING,
            // and it is not waiting on a store restore.
            if (!sample.isAvailable()
                    && sample.availability() == CacheAvailability.MISSING
                    && sample.querySource() != CacheQuerySource.STORE_RESTORE_PENDING) {
                missingTraceChunks.add(chunk);
            }
            if (querySource == CacheQuerySource.UNAVAILABLE && sample.querySource() != CacheQuerySource.UNAVAILABLE) {
                querySource = sample.querySource();
            }
        }

        private CacheFreshness freshness() {
            return freshness;
        }

        private CacheQuerySource querySource() {
            return querySource;
        }

        private Set<RaycastTraceChunk> nonLiveTraceChunks() {
            return nonLiveTraceChunks;
        }

        private Set<RaycastTraceChunk> dirtyTraceChunks() {
            return dirtyTraceChunks;
        }

        private Set<RaycastTraceChunk> missingTraceChunks() {
            return missingTraceChunks;
        }

        private boolean hasTraceChunks() {
            return !nonLiveTraceChunks.isEmpty() || !dirtyTraceChunks.isEmpty() || !missingTraceChunks.isEmpty();
        }
    }
}
