/*
 * Identifies a chunk by dimension id and chunk coordinates; blank ids are rejected.
 */
package com.brabefen.shaolib.cache.memory;

import java.util.Objects;

public record ChunkCacheKey(String dimensionId, int chunkX, int chunkZ) {

    public ChunkCacheKey {
        dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
        if (dimensionId.isBlank()) {
            throw new IllegalArgumentException("dimensionId may not be blank");
        }
    }

    public static ChunkCacheKey fromBlockCoordinates(String dimensionId, int blockX, int blockZ) {
        // Shifting right by 4 floors toward negative infinity, so block -1 lands in chunk -1 and
        // block 17 in chunk 1.
        return new ChunkCacheKey(dimensionId, blockX >> 4, blockZ >> 4);
    }
}
