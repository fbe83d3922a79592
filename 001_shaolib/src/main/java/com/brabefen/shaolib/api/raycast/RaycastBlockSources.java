/*
 * Builds the stock block sources a raycast samples blocks through. Each factory wraps a mode and
 * cache query options in the private CacheBackedSource record. Its sample method dispatches on the
 * mode to read the loaded world, the Shaolib cache, or the world with the cache as fallback. Live
 * reads take exact shapes from the clip context, while cache reads convert a CacheBlockSample into
 * a sample with approximate shapes. Every sample carries the source's mode.
 */
package com.brabefen.shaolib.api.raycast;

import com.brabefen.shaolib.api.cache.CacheAvailability;
import com.brabefen.shaolib.api.cache.CacheBlockSample;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQueryOptions;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.cache.QuerySourcePolicy;
import com.brabefen.shaolib.api.cache.ShaolibCache;
import com.brabefen.shaolib.api.cache.StaleCachePolicy;
import com.brabefen.shaolib.cache.core.BlockSummary;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class RaycastBlockSources {

    /**
     * Cache reads that reject stale entries.
     */
    private static final CacheQueryOptions CACHE_ONLY = CacheQueryOptions.builder()
            .sourcePolicy(QuerySourcePolicy.CACHE_ONLY)
            .stalePolicy(StaleCachePolicy.REJECT_STALE)
            .build();
    /**
     * Cache reads that accept stale entries.
     */
    private static final CacheQueryOptions CACHE_ONLY_ALLOW_STALE = CacheQueryOptions.builder()
            .sourcePolicy(QuerySourcePolicy.CACHE_ONLY)
            .stalePolicy(StaleCachePolicy.ALLOW_STALE)
            .build();

    private RaycastBlockSources() {
    }

    public static RaycastBlockSource cacheOnly() {
        return cacheOnly(CACHE_ONLY);
    }

    public static RaycastBlockSource cacheOnlyAllowStale() {
        return cacheOnly(CACHE_ONLY_ALLOW_STALE);
    }

    public static RaycastBlockSource cacheOnly(CacheQueryOptions cacheOptions) {
        // Whatever source policy the caller's options carry is replaced with CACHE_ONLY; only
        // their stale policy survives.
        return new CacheBackedSource(RaycastBlockSourceMode.CACHE_ONLY, forceSource(cacheOptions, QuerySourcePolicy.CACHE_ONLY));
    }

    public static RaycastBlockSource liveOrCache() {
        return liveOrCache(CacheQueryOptions.DEFAULT);
    }

    public static RaycastBlockSource liveOrCache(CacheQueryOptions cacheOptions) {
        // The options are forced to CACHE_ONLY as well, because they are consulted only on the
        // fallback path, after an unloaded chunk rules out the live read.
        return new CacheBackedSource(RaycastBlockSourceMode.LIVE_OR_CACHE, forceSource(cacheOptions, QuerySourcePolicy.CACHE_ONLY));
    }

    public static RaycastBlockSource liveOnly() {
        // The cache options are never consulted in this mode. When the chunk isn't loaded, sample
        // returns a MISSING sample.
        return new CacheBackedSource(RaycastBlockSourceMode.LIVE_ONLY, CacheQueryOptions.LIVE_ONLY);
    }

    /**
     * Returns the given source unchanged, so its mode is whatever it reports, CUSTOM by default.
     */
    public static RaycastBlockSource custom(RaycastBlockSource source) {
        return Objects.requireNonNull(source, "source");
    }

    private static CacheQueryOptions forceSource(CacheQueryOptions options, QuerySourcePolicy policy) {
        Objects.requireNonNull(options, "options");
        // Starts from a fresh builder, so settings other than the source and stale policy are not
        // carried over from the given options.
        return CacheQueryOptions.builder()
                .sourcePolicy(policy)
                .stalePolicy(options.stalePolicy())
                .build();
    }

    private record CacheBackedSource(
            RaycastBlockSourceMode mode,
            CacheQueryOptions cacheOptions
    ) implements RaycastBlockSource {

        private CacheBackedSource {
            Objects.requireNonNull(mode, "mode");
            Objects.requireNonNull(cacheOptions, "cacheOptions");
        }

        @Override
        public RaycastBlockSample sample(
                ServerLevel level,
                BlockPos pos,
                ClipContext context,
                RaycastOptions options
        ) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(pos, "pos");
            Objects.requireNonNull(context, "context");

            // Shifting right by 4 turns block coordinates into chunk coordinates; for example x =
            // 35 gives chunk 2 and x = -1 gives chunk -1. A live read only happens for a loaded
            // chunk.
            return switch (mode) {
                case LIVE_ONLY -> level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                        ? live(level, pos, context, options, mode)
                        : RaycastBlockSample.unavailable(CacheAvailability.MISSING, CacheFreshness.FRESH, CacheQuerySource.UNAVAILABLE, mode);
                case LIVE_OR_CACHE -> level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                        ? live(level, pos, context, options, mode)
                        : cache(level, pos, cacheOptions, mode);
                case CACHE_ONLY -> cache(level, pos, cacheOptions, mode);
                // Only this class's factories build the record, and none of them passes CUSTOM, so
                // this branch guards an impossible state.
                case CUSTOM -> throw new IllegalStateException("Internal cache-backed source cannot be CUSTOM");
            };
        }

        private static RaycastBlockSample live(
                ServerLevel level,
                BlockPos pos,
                ClipContext context,
                RaycastOptions options,
                RaycastBlockSourceMode mode
        ) {
            BlockState state = level.getBlockState(pos);
            // A block that the options mark as air yields an empty air sample, and its fluid state
            // is never read.
            if (options.treatsBlockAsAir(state)) {
                return RaycastBlockSample.liveAir(mode);
            }
            FluidState fluid = level.getFluidState(pos);
            // The shapes come from the clip context, so its block and fluid settings decide what
            // the ray can collide with.
            return RaycastBlockSample.live(
                    BlockSummary.fromBlockState(state),
                    context.getBlockShape(state, level, pos),
                    context.getFluidShape(fluid, level, pos),
                    mode
            );
        }

        private static RaycastBlockSample cache(
                ServerLevel level,
                BlockPos pos,
                CacheQueryOptions cacheOptions,
                RaycastBlockSourceMode mode
        ) {
            // When the level has no cache view, an UNAVAILABLE sample takes its place, so the code
            // below treats it like any other miss.
            CacheBlockSample sample = ShaolibCache.view(level)
                    .map(view -> view.block(pos, cacheOptions))
                    .orElseGet(() -> CacheBlockSample.unavailable(
                            CacheAvailability.UNAVAILABLE,
                            CacheFreshness.FRESH,
                            CacheQuerySource.UNAVAILABLE
                    ));
            // A present summary becomes a cached sample with approximate shapes. Otherwise the
            // cache's availability, freshness and source are passed on unchanged.
            if (sample.summary().isPresent()) {
                return RaycastBlockSample.cached(
                        sample.summary().orElseThrow(),
                        sample.freshness(),
                        sample.source(),
                        mode
                );
            }
            return RaycastBlockSample.unavailable(
                    sample.availability(),
                    sample.freshness(),
                    sample.source(),
                    mode
            );
        }

    }

}
