/*
 * Read-only view of a 16×16×16 block of BlockSummary values addressed by local coordinates, with
 * queries that test for a uniform or present summary without a per-block scan.
 */
package com.brabefen.shaolib.cache.core.section;

import com.brabefen.shaolib.cache.core.BlockSummary;

import java.util.Optional;

public interface SectionSnapshot {
    int SIDE_LENGTH = 16;
    int BLOCK_COUNT = SIDE_LENGTH * SIDE_LENGTH * SIDE_LENGTH;

    BlockSummary block(int localX, int localY, int localZ);

    boolean isSingleValue();

    Optional<BlockSummary> singleValue();

    boolean containsOnly(BlockSummary summary);

    boolean contains(BlockSummary summary);

    default boolean containsNo(BlockSummary summary) {
        return !contains(summary);
    }
}
