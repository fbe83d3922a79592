/*
 * Answers block, height and chunk queries for one server level by choosing between live world
 * reads and a chunk cache service's memory cache. Each block or height query first checks whether
 * the level has the chunk loaded. It then follows the options' source policy to a live read, a
 * cache lookup or an unavailable result. An unavailable result is built from the service's public
 * chunk state. Dirty cache entries are checked against the stale policy, which can depend on
 * whether live data exists. Chunk snapshots, chunk state, stats and prefetch go straight to the
 * service with the bound level.
 */
package com.brabefen.shaolib.cache.internal;

import com.brabefen.shaolib.api.cache.CacheAvailability;
import com.brabefen.shaolib.api.cache.CacheBlockSample;
import com.brabefen.shaolib.api.cache.CacheChunkSample;
import com.brabefen.shaolib.api.cache.CacheChunkSnapshot;
import com.brabefen.shaolib.api.cache.CacheChunkState;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheHeightSample;
import com.brabefen.shaolib.api.cache.CachePrefetchReport;
import com.brabefen.shaolib.api.cache.CacheQueryOptions;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.cache.CacheStatsSnapshot;
import com.brabefen.shaolib.api.cache.ChunkPrefetchRequest;
import com.brabefen.shaolib.api.cache.HeightKind;
import com.brabefen.shaolib.api.cache.HeightQueryBatch;
import com.brabefen.shaolib.api.cache.ShaolibCacheView;
import com.brabefen.shaolib.api.cache.StaleCachePolicy;
import com.brabefen.shaolib.cache.core.BlockSummary;
import com.brabefen.shaolib.cache.core.ChunkSnapshot;
import com.brabefen.shaolib.cache.memory.BlockSample;
import com.brabefen.shaolib.cache.memory.CacheView;
import com.brabefen.shaolib.cache.memory.HeightSample;
import com.brabefen.shaolib.cache.memory.SnapshotHeightKind;
import com.brabefen.shaolib.cache.neoforge.NeoForgeChunkCacheService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class NeoForgeShaolibCacheViews {
    private NeoForgeShaolibCacheViews() {
    }

    /**
     * Both arguments are null-checked in the View constructor, so a null level or service fails
     * here with a NullPointerException.
     */
    public static ShaolibCacheView create(ServerLevel level, NeoForgeChunkCacheService service) {
        return new View(level, service);
    }

    /**
     * Binds one level to one service, and every service call passes that same level, so one view
     * never mixes data from different levels.
     */
    private static final class View implements ShaolibCacheView {
        private final ServerLevel level;
        private final NeoForgeChunkCacheService service;

        private View(ServerLevel level, NeoForgeChunkCacheService service) {
            this.level = Objects.requireNonNull(level, "level");
            this.service = Objects.requireNonNull(service, "service");
        }

        @Override
        public CacheBlockSample block(BlockPos pos) {
            return block(pos, CacheQueryOptions.DEFAULT);
        }

        @Override
        public CacheBlockSample block(BlockPos pos, CacheQueryOptions options) {
            Objects.requireNonNull(pos, "pos");
            Objects.requireNonNull(options, "options");
            // Computed once per query and passed into the cache lookup, so the
            // ALLOW_STALE_ONLY_WHEN_LIVE_UNAVAILABLE policy decides from the same loaded-chunk
            // check as the routing below.
            boolean liveAvailable = liveChunkAvailable(pos.getX(), pos.getZ());
            return switch (options.sourcePolicy()) {
                // LIVE_ONLY never consults the cache; an unloaded chunk still gets an availability
                // and source derived from the cache's chunk state.
                case LIVE_ONLY -> liveAvailable
                    ? liveBlock(pos)
                    : unavailableFor(pos.getX(), pos.getZ()).toBlock();
                case CACHE_ONLY -> cacheBlock(pos, options, liveAvailable);
                case LIVE_THEN_CACHE -> liveAvailable
                    ? liveBlock(pos)
                    : cacheBlock(pos, options, false);
                case CACHE_THEN_LIVE -> {
                    CacheBlockSample cached = cacheBlock(pos, options, liveAvailable);
                    // Falls back to a live read only when the cached sample carries no summary and
                    // the chunk is loaded; any cached summary, dirty or fresh, is returned as is.
                    yield !cached.summary().isPresent() && liveAvailable ? liveBlock(pos) : cached;
                }
            };
        }

        @Override
        public CacheHeightSample height(int blockX, int blockZ, HeightKind kind) {
            return height(blockX, blockZ, kind, CacheQueryOptions.DEFAULT);
        }

        @Override
        public CacheHeightSample height(int blockX, int blockZ, HeightKind kind, CacheQueryOptions options) {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(options, "options");
            boolean liveAvailable = liveChunkAvailable(blockX, blockZ);
            return switch (options.sourcePolicy()) {
                case LIVE_ONLY -> liveAvailable ? liveHeight(blockX, blockZ, kind) : unavailableFor(blockX, blockZ).toHeight();
                case CACHE_ONLY -> cacheHeight(blockX, blockZ, kind, options, liveAvailable);
                case LIVE_THEN_CACHE -> liveAvailable
                    ? liveHeight(blockX, blockZ, kind)
                    : cacheHeight(blockX, blockZ, kind, options, false);
                case CACHE_THEN_LIVE -> {
                    CacheHeightSample cached = cacheHeight(blockX, blockZ, kind, options, liveAvailable);
                    // Height falls back by availability rather than by value. A cached result that
                    // is not AVAILABLE is replaced by a live column scan when the chunk is loaded,
                    // and otherwise returned unchanged.
                    yield cached.availability() == CacheAvailability.AVAILABLE || !liveAvailable
                        ? cached
                        : liveHeight(blockX, blockZ, kind);
                }
            };
        }

        @Override
        public List<CacheHeightSample> heights(HeightQueryBatch batch) {
            Objects.requireNonNull(batch, "batch");
            List<CacheHeightSample> samples = new ArrayList<>();
            // Bounds are exclusive and the loops advance by step, so step must be positive. For
            // example, minX 0, sizeX 10 and step 4 sample x = 0, 4, 8.
            int endX = batch.minX() + batch.sizeX();
            int endZ = batch.minZ() + batch.sizeZ();
            // Z is the outer loop, so the result is ordered row by row: every x for the first z,
            // then the next z.
            for (int z = batch.minZ(); z < endZ; z += batch.step()) {
                for (int x = batch.minX(); x < endX; x += batch.step()) {
                    samples.add(height(x, z, batch.kind(), batch.options()));
                }
            }
            // Returns an unmodifiable list, so callers cannot alter the batch result.
            return List.copyOf(samples);
        }

        @Override
        public Optional<CacheChunkSnapshot> chunk(int chunkX, int chunkZ) {
            // An empty Optional from the service stays empty. A dirty sample is tagged with DIRTY
            // freshness and the STALE_MEMORY_CACHE source.
            return service.publicSnapshot(level, chunkX, chunkZ).map(sample -> new SnapshotView(
                chunkX,
                chunkZ,
                freshnessFor(sample.dirty()),
                sourceFor(sample.dirty()),
                sample.snapshot()
            ));
        }

        @Override
        public CacheChunkSample chunkState(int chunkX, int chunkZ) {
            return new CacheChunkSample(chunkX, chunkZ, service.publicState(level, chunkX, chunkZ));
        }

        @Override
        public CacheStatsSnapshot stats() {
            return service.stats();
        }

        @Override
        public CompletableFuture<CachePrefetchReport> prefetch(ChunkPrefetchRequest request) {
            return service.prefetch(level, request);
        }

        private CacheBlockSample liveBlock(BlockPos pos) {
            return CacheBlockSample.live(BlockSummary.fromBlockState(level.getBlockState(pos)));
        }

        private CacheHeightSample liveHeight(int blockX, int blockZ, HeightKind kind) {
            // Scans the column from the top down, so the first match is the highest one. With
            // build heights -64 to 320, the scan starts at y 319 and ends at -64. It returns empty
            // if nothing matches.
            int minY = level.getMinBuildHeight();
            for (int y = level.getMaxBuildHeight() - 1; y >= minY; y--) {
                BlockSummary summary = BlockSummary.fromBlockState(level.getBlockState(new BlockPos(blockX, y, blockZ)));
                // NON_AIR accepts any summary other than AIR, while SOLID accepts only the SOLID
                // summary, so a column's SOLID height can be lower than its NON_AIR height.
                if (kind == HeightKind.NON_AIR && summary != BlockSummary.AIR) {
                    return CacheHeightSample.live(OptionalInt.of(y));
                }
                if (kind == HeightKind.SOLID && summary == BlockSummary.SOLID) {
                    return CacheHeightSample.live(OptionalInt.of(y));
                }
            }
            return CacheHeightSample.live(OptionalInt.empty());
        }

        private CacheBlockSample cacheBlock(BlockPos pos, CacheQueryOptions options, boolean liveAvailable) {
            CacheView view = service.internalView(level);
            BlockSample sample = view.block(pos.getX(), pos.getY(), pos.getZ());
            // A sample that is not available, or a dirty one the stale policy refuses, is reported
            // with availability and source taken from the chunk state.
            if (!sample.isAvailable() || !accepts(sample.isDirty(), options.stalePolicy(), liveAvailable)) {
                return unavailableFor(pos.getX(), pos.getZ()).toBlock();
            }
            // orElseThrow assumes an available block sample always carries a summary.
            return CacheBlockSample.cache(sample.summary().orElseThrow(), freshnessFor(sample.isDirty()));
        }

        private CacheHeightSample cacheHeight(
            int blockX,
            int blockZ,
            HeightKind kind,
            CacheQueryOptions options,
            boolean liveAvailable
        ) {
            CacheView view = service.internalView(level);
            HeightSample sample = view.height(blockX, blockZ, convert(kind));
            // A miss is accepted as a cached answer just like a hit; only other outcomes, or a
            // refused dirty sample, become unavailable.
            if ((!sample.isHit() && !sample.isMiss())
                || !accepts(sample.isDirty(), options.stalePolicy(), liveAvailable)) {
                return unavailableFor(blockX, blockZ).toHeight();
            }
            return CacheHeightSample.cache(sample.y(), freshnessFor(sample.isDirty()));
        }

        private UnavailableSample unavailableFor(int blockX, int blockZ) {
            // An arithmetic shift by 4 turns block coordinates into chunk coordinates, rounding
            // toward negative infinity: 17 gives chunk 1, and -1 gives chunk -1 rather than 0.
            CacheChunkState state = service.publicState(level, blockX >> 4, blockZ >> 4);
            // RESTORE_PENDING is reported as MISSING but with a distinct source, so callers can
            // tell a pending store restore from a chunk never cached.
            return switch (state) {
                case MISSING -> new UnavailableSample(
                    CacheAvailability.MISSING,
                    CacheFreshness.FRESH,
                    CacheQuerySource.UNAVAILABLE
                );
                case RESTORE_PENDING -> new UnavailableSample(
                    CacheAvailability.MISSING,
                    CacheFreshness.FRESH,
                    CacheQuerySource.STORE_RESTORE_PENDING
                );
                // DIRTY and STALE states both report dirty availability and freshness with no
                // usable source.
                case DIRTY, STALE -> new UnavailableSample(
                    CacheAvailability.DIRTY,
                    CacheFreshness.DIRTY,
                    CacheQuerySource.UNAVAILABLE
                );
                // Any other chunk state becomes a generic UNAVAILABLE with FRESH freshness.
                default -> new UnavailableSample(
                    CacheAvailability.UNAVAILABLE,
                    CacheFreshness.FRESH,
                    CacheQuerySource.UNAVAILABLE
                );
            };
        }

        private boolean liveChunkAvailable(int blockX, int blockZ) {
            // Checks whether the level currently holds the chunk, using the same shift as the
            // chunk-state lookup.
            return level.hasChunk(blockX >> 4, blockZ >> 4);
        }
    }

    /**
     * A clean entry is always accepted. A dirty one is accepted only if the policy allows stale
     * data, or, under the conditional policy, when no loaded chunk can give a live read.
     */
    private static boolean accepts(boolean dirty, StaleCachePolicy stalePolicy, boolean liveAvailable) {
        if (!dirty) {
            return true;
        }
        return switch (stalePolicy) {
            case REJECT_STALE -> false;
            case ALLOW_STALE -> true;
            case ALLOW_STALE_ONLY_WHEN_LIVE_UNAVAILABLE -> !liveAvailable;
        };
    }

    private static CacheFreshness freshnessFor(boolean dirty) {
        return dirty ? CacheFreshness.DIRTY : CacheFreshness.FRESH;
    }

    /**
     * Used only for chunk snapshots; block and height samples get their source from the cache
     * sample factories instead.
     */
    private static CacheQuerySource sourceFor(boolean dirty) {
        return dirty ? CacheQuerySource.STALE_MEMORY_CACHE : CacheQuerySource.MEMORY_CACHE;
    }

    /**
     * Maps the public height kind to the memory layer's enum. The switch has no default, so each
     * HeightKind constant needs a case here.
     */
    private static SnapshotHeightKind convert(HeightKind kind) {
        return switch (kind) {
            case SOLID -> SnapshotHeightKind.SOLID;
            case NON_AIR -> SnapshotHeightKind.NON_AIR;
        };
    }

    /**
     * Holds one availability, freshness and source triple so the same unavailable outcome can be
     * turned into either a block or a height sample.
     */
    private record UnavailableSample(
        CacheAvailability availability,
        CacheFreshness freshness,
        CacheQuerySource source
    ) {
        CacheBlockSample toBlock() {
            return CacheBlockSample.unavailable(availability, freshness, source);
        }

        CacheHeightSample toHeight() {
            return CacheHeightSample.unavailable(availability, freshness, source);
        }
    }

    /**
     * Exposes an internal chunk snapshot through the public interface, adding chunk coordinates
     * and freshness while forwarding every read to the wrapped snapshot.
     */
    private record SnapshotView(
        int chunkX,
        int chunkZ,
        CacheFreshness freshness,
        CacheQuerySource source,
        ChunkSnapshot snapshot
    ) implements CacheChunkSnapshot {
        /**
         * Rejects null freshness, source or snapshot when the record is built, so the forwarding
         * methods never dereference null.
         */
        private SnapshotView {
            freshness = Objects.requireNonNull(freshness, "freshness");
            source = Objects.requireNonNull(source, "source");
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
        }

        @Override
        public int minBuildY() {
            return snapshot.minBuildY();
        }

        @Override
        public int maxBuildYExclusive() {
            return snapshot.maxBuildYExclusive();
        }

        @Override
        public BlockSummary block(int localX, int y, int localZ) {
            return snapshot.block(localX, y, localZ);
        }

        @Override
        public OptionalInt highestNonAirY(int localX, int localZ) {
            return snapshot.highestNonAirY(localX, localZ);
        }

        @Override
        public OptionalInt highestSolidY(int localX, int localZ) {
            return snapshot.highestSolidY(localX, localZ);
        }

        @Override
        public int waterDepth(int localX, int localZ) {
            return snapshot.waterDepth(localX, localZ);
        }

        @Override
        public int minimumDepth() {
            return snapshot.minimumDepth();
        }
    }
}
