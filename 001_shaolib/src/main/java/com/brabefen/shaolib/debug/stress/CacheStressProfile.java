/*
 * Describes one stress run: which operation to issue, the area in chunks around the start
 * position, the operations per tick, the grid spacing in blocks and how many ticks to run.
 */
package com.brabefen.shaolib.debug.stress;

public record CacheStressProfile(
        Type type,
        int radiusChunks,
        int budgetPerTick,
        int step,
        int ticks
) {
    public enum Type {
        HEIGHT_GRID,
        BLOCK_RANDOM,
        CAPTURE_DIRTY
    }

    public CacheStressProfile {
        // A radius of 0 is allowed and keeps every operation in the center's X/Z column.
        if (radiusChunks < 0) {
            throw new IllegalArgumentException("radiusChunks must be >= 0");
        }
        if (budgetPerTick <= 0) {
            throw new IllegalArgumentException("budgetPerTick must be > 0");
        }
        if (step <= 0) {
            throw new IllegalArgumentException("step must be > 0");
        }
        if (ticks <= 0) {
            throw new IllegalArgumentException("ticks must be > 0");
        }
    }
}
