/*
 * Runs one cache stress test and times each cache operation it issues. Each tick the job issues a
 * fixed number of operations chosen by the profile: height queries that walk a precomputed grid,
 * block queries at random positions, or dirty marks at random positions. Every operation goes
 * through record, which adds to per-query durations, totals and outcome counts; report turns these
 * into a snapshot with percentiles. tick must be called once per server tick until it returns
 * false, and report may be called at any point, including mid-run.
 */
package com.brabefen.shaolib.debug.stress;

import com.brabefen.shaolib.api.cache.CacheAvailability;
import com.brabefen.shaolib.api.cache.CacheBlockSample;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheHeightSample;
import com.brabefen.shaolib.api.cache.CacheQueryOptions;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.cache.HeightKind;
import com.brabefen.shaolib.api.cache.ShaolibCache;
import com.brabefen.shaolib.api.cache.ShaolibCacheView;
import com.brabefen.shaolib.cache.neoforge.NeoForgeChunkCacheRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

final class CacheStressJob {
    private final ServerLevel level;
    private final BlockPos center;
    private final CacheStressProfile profile;
    /**
     * A fixed seed makes every job draw the same sequence of random positions for the same profile
     * and level, so runs can be compared.
     */
    private final Random random = new Random(0x51A0L);
    /**
     * Built once in the constructor and cycled through in order by nextGridPos.
     */
    private final List<BlockPos> gridPositions;
    /**
     * Holds one entry per recorded operation in the order they ran; report sorts a copy of it to
     * get percentiles.
     */
    private final List<Long> queryNanos = new ArrayList<>();
    private final EnumMap<CacheAvailability, Long> availabilityCounts = new EnumMap<>(CacheAvailability.class);
    private final EnumMap<CacheFreshness, Long> freshnessCounts = new EnumMap<>(CacheFreshness.class);
    private final EnumMap<CacheQuerySource, Long> sourceCounts = new EnumMap<>(CacheQuerySource.class);
    private int gridCursor;
    private int elapsedTicks;
    private long totalQueries;
    private long totalNanos;
    /**
     * Longest wall time spent on a single tick's whole batch of operations, not on any one query.
     */
    private long maxTickNanos;

    CacheStressJob(final ServerLevel level, final BlockPos center, final CacheStressProfile profile) {
        this.level = Objects.requireNonNull(level, "level");
        this.center = Objects.requireNonNull(center, "center");
        this.profile = Objects.requireNonNull(profile, "profile");
        this.gridPositions = buildGrid(center, profile.radiusChunks(), profile.step());
    }

    boolean tick() {
        final Optional<ShaolibCacheView> maybeView = ShaolibCache.view(this.level);
        if (maybeView.isEmpty()) {
            // No cache for this level: end the job immediately.
            this.elapsedTicks = this.profile.ticks();
            // The report then shows the full configured tick count even though no queries ran in
            // this tick.
            return false;
        }
        // The timer wraps the entire budget loop, so maxTickNanos also includes the per-query
        // bookkeeping, not only the cache calls.
        final long tickStart = System.nanoTime();
        final ShaolibCacheView view = maybeView.orElseThrow();
        for (int i = 0; i < this.profile.budgetPerTick(); i++) {
            runOne(view);
        }
        final long tickCost = System.nanoTime() - tickStart;
        this.maxTickNanos = Math.max(this.maxTickNanos, tickCost);
        this.elapsedTicks++;
        // For example, with ticks = 3 the third call brings elapsedTicks to 3 and returns false,
        // which ends the job.
        return this.elapsedTicks < this.profile.ticks();
    }

    CacheStressReport report() {
        // Sorting a copy leaves queryNanos in run order, so calling report mid-run does not
        // disturb later recording.
        final List<Long> sorted = this.queryNanos.stream().sorted(Comparator.naturalOrder()).toList();
        return new CacheStressReport(
                this.profile,
                this.elapsedTicks,
                this.totalQueries,
                this.totalNanos,
                this.maxTickNanos,
                percentile(sorted, 0.50),
                percentile(sorted, 0.95),
                percentile(sorted, 0.99),
                this.availabilityCounts,
                this.freshnessCounts,
                this.sourceCounts
        );
    }

    private void runOne(final ShaolibCacheView view) {
        switch (this.profile.type()) {
            case HEIGHT_GRID -> sampleHeight(view, nextGridPos());
            case BLOCK_RANDOM -> sampleBlock(view, randomPos());
            case CAPTURE_DIRTY -> dirtyRandomBlock();
            default -> {
            }
        }
    }

    private void sampleHeight(final ShaolibCacheView view, final BlockPos pos) {
        // The position argument was computed before this method started, so only the cache call is
        // timed.
        final long start = System.nanoTime();
        final CacheHeightSample sample = view.height(pos.getX(), pos.getZ(), HeightKind.SOLID, CacheQueryOptions.DEFAULT);
        record(sample.availability(), sample.freshness(), sample.source(), System.nanoTime() - start);
    }

    private void sampleBlock(final ShaolibCacheView view, final BlockPos pos) {
        final long start = System.nanoTime();
        final CacheBlockSample sample = view.block(pos, CacheQueryOptions.DEFAULT);
        record(sample.availability(), sample.freshness(), sample.source(), System.nanoTime() - start);
    }

    private void dirtyRandomBlock() {
        // Here randomPos runs after start is taken, so the timing covers picking the position as
        // well as markDirty.
        final long start = System.nanoTime();
        NeoForgeChunkCacheRuntime.markDirty(this.level, randomPos());
        // markDirty returns no sample, so a fixed outcome is recorded to keep the outcome counts
        // in step with totalQueries.
        record(CacheAvailability.AVAILABLE, CacheFreshness.DIRTY, CacheQuerySource.LIVE_WORLD, System.nanoTime() - start);
    }

    private void record(
            final CacheAvailability availability,
            final CacheFreshness freshness,
            final CacheQuerySource source,
            final long nanos
    ) {
        this.totalQueries++;
        this.totalNanos += nanos;
        this.queryNanos.add(nanos);
        increment(this.availabilityCounts, availability);
        increment(this.freshnessCounts, freshness);
        increment(this.sourceCounts, source);
    }

    private BlockPos nextGridPos() {
        if (this.gridPositions.isEmpty()) {
            return this.center;
        }
        final BlockPos pos = this.gridPositions.get(this.gridCursor);
        // Wraps back to the first position after the last, so long runs revisit the grid in the
        // same order.
        this.gridCursor = (this.gridCursor + 1) % this.gridPositions.size();
        return pos;
    }

    private BlockPos randomPos() {
        final int radiusBlocks = this.profile.radiusChunks() * 16;
        // nextInt(2r + 1) - r gives an offset in [-r, r]; with radiusChunks = 1, r = 16 and
        // nextInt(33) yields -16 to 16.
        final int dx = radiusBlocks == 0 ? 0 : this.random.nextInt((radiusBlocks * 2) + 1) - radiusBlocks;
        final int dz = radiusBlocks == 0 ? 0 : this.random.nextInt((radiusBlocks * 2) + 1) - radiusBlocks;
        // Y falls in [minBuildHeight, maxBuildHeight - 1]. The fixed draw order of dx, then dz,
        // then y is part of what makes the seeded sequence repeat.
        final int y = this.random.nextInt(this.level.getMaxBuildHeight() - this.level.getMinBuildHeight()) + this.level.getMinBuildHeight();
        return new BlockPos(this.center.getX() + dx, y, this.center.getZ() + dz);
    }

    /**
     * Covers the square reaching radiusChunks * 16 blocks from center on each side, at center's Y,
     * row by row in Z then X. With radiusChunks = 1 and step = 16, X and Z each take center - 16,
     * center and center + 16, giving 9 positions; a step that does not divide the span stops short
     * of the far edge.
     */
    private static List<BlockPos> buildGrid(final BlockPos center, final int radiusChunks, final int step) {
        final int radiusBlocks = radiusChunks * 16;
        final List<BlockPos> positions = new ArrayList<>();
        for (int z = center.getZ() - radiusBlocks; z <= center.getZ() + radiusBlocks; z += step) {
            for (int x = center.getX() - radiusBlocks; x <= center.getX() + radiusBlocks; x += step) {
                positions.add(new BlockPos(x, center.getY(), z));
            }
        }
        return List.copyOf(positions);
    }

    private static long percentile(final List<Long> sorted, final double percentile) {
        if (sorted.isEmpty()) {
            return 0L;
        }
        // Nearest-rank index: with 10 samples, p = 0.95 gives ceil(9.5) - 1 = 9, the largest, and
        // p = 0.50 gives 4, the fifth smallest; the clamp keeps the index in range.
        final int index = (int) Math.ceil(percentile * sorted.size()) - 1;
        return sorted.get(Math.max(0, Math.min(index, sorted.size() - 1)));
    }

    private static <E extends Enum<E>> void increment(final Map<E, Long> counts, final E key) {
        // A key appears only after its first occurrence, so an absent key means a count of zero.
        counts.merge(key, 1L, Long::sum);
    }
}
