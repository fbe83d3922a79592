/*
 * Read-only view of one chunk's cached data. Blocks are addressed by local x and z plus world y,
 * with y running from minBuildY up to but not including maxBuildYExclusive. It also gives
 * per-column heights and water depth.
 */
package com.brabefen.shaolib.api.cache;

import com.brabefen.shaolib.cache.core.BlockSummary;

import java.util.OptionalInt;

public interface CacheChunkSnapshot {
    int chunkX();

    int chunkZ();

    CacheFreshness freshness();

    CacheQuerySource source();

    int minBuildY();

    int maxBuildYExclusive();

    BlockSummary block(int localX, int y, int localZ);

    OptionalInt highestNonAirY(int localX, int localZ);

    OptionalInt highestSolidY(int localX, int localZ);

    int waterDepth(int localX, int localZ);

    int minimumDepth();
}
