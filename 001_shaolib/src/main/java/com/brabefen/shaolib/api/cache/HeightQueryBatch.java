/*
 * Describes a rectangular grid of height lookups by its origin, size, step, height kind and query
 * options. The constructor rejects non-positive sizes or steps.
 */
package com.brabefen.shaolib.api.cache;

import java.util.Objects;

public record HeightQueryBatch(
        int minX,
        int minZ,
        int sizeX,
        int sizeZ,
        int step,
        HeightKind kind,
        CacheQueryOptions options) {

    public HeightQueryBatch {
        if (sizeX <= 0 || sizeZ <= 0) {
            throw new IllegalArgumentException("Batch dimensions must be positive");
        }
        if (step <= 0) {
            throw new IllegalArgumentException("step must be positive");
        }
        kind = Objects.requireNonNull(kind, "kind");
        options = Objects.requireNonNull(options, "options");
    }

    /**
     * Uses CacheQueryOptions.DEFAULT, so it reads live first and falls back to the cache.
     */
    public static HeightQueryBatch grid(int minX, int minZ, int sizeX, int sizeZ, int step, HeightKind kind) {
        return new HeightQueryBatch(minX, minZ, sizeX, sizeZ, step, kind, CacheQueryOptions.DEFAULT);
    }

    /**
     * Returns a new batch with the same grid and only the options replaced; the original is
     * unchanged.
     */
    public HeightQueryBatch withOptions(CacheQueryOptions options) {
        return new HeightQueryBatch(minX, minZ, sizeX, sizeZ, step, kind, options);
    }
}
