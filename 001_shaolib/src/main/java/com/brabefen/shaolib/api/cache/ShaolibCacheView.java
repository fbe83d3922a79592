/*
 * Query surface over one level's chunk cache. The block and height lookups each have an overload
 * that takes CacheQueryOptions. It also offers batch heights, chunk snapshots and states,
 * statistics, and an asynchronous prefetch whose future completes with a report.
 */
package com.brabefen.shaolib.api.cache;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;

public interface ShaolibCacheView {
    CacheBlockSample block(BlockPos pos);

    CacheBlockSample block(BlockPos pos, CacheQueryOptions options);

    CacheHeightSample height(int x, int z, HeightKind kind);

    CacheHeightSample height(int x, int z, HeightKind kind, CacheQueryOptions options);

    List<CacheHeightSample> heights(HeightQueryBatch batch);

    Optional<CacheChunkSnapshot> chunk(int chunkX, int chunkZ);

    CacheChunkSample chunkState(int chunkX, int chunkZ);

    CacheStatsSnapshot stats();

    CompletableFuture<CachePrefetchReport> prefetch(ChunkPrefetchRequest request);
}
