/*
 * Pairs a chunk's coordinates with its cache state; the state must not be null.
 */
package com.brabefen.shaolib.api.cache;

import java.util.Objects;

public record CacheChunkSample(int chunkX, int chunkZ, CacheChunkState state) {
    public CacheChunkSample {
        state = Objects.requireNonNull(state, "state");
    }
}
