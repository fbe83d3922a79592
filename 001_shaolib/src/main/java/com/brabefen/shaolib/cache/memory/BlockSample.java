/*
 * Immutable result of reading one block through the cache: whether a snapshot was found, whether
 * it predates a recorded mutation, and the summary read from it. The constructor rejects
 * inconsistent combinations, and the factories build the four shapes the cache view returns: fresh
 * or stale with a summary, and missing or dirty without one.
 */
package com.brabefen.shaolib.cache.memory;

import com.brabefen.shaolib.cache.core.BlockSummary;

import java.util.Objects;
import java.util.Optional;

public record BlockSample(
    SnapshotAvailability availability,
    SnapshotFreshness freshness,
    Optional<BlockSummary> summary
) {

    public BlockSample {
        availability = Objects.requireNonNull(availability, "availability");
        freshness = Objects.requireNonNull(freshness, "freshness");
        summary = Objects.requireNonNull(summary, "summary");
        // Comparing the two booleans with != acts as exclusive-or, so AVAILABLE without a summary
        // throws, and so does MISSING or DIRTY with one.
        if ((availability == SnapshotAvailability.AVAILABLE) != summary.isPresent()) {
            throw new IllegalArgumentException("Available block samples must carry exactly one block summary");
        }
        if (availability == SnapshotAvailability.DIRTY && freshness != SnapshotFreshness.STALE) {
            throw new IllegalArgumentException("Dirty block samples must report dirty freshness");
        }
    }

    public static BlockSample available(BlockSummary summary) {
        return available(summary, SnapshotFreshness.FRESH);
    }

    /**
     * Keeps the summary but marks it STALE, meaning a snapshot exists yet the chunk was mutated
     * after it was stored.
     */
    public static BlockSample dirty(BlockSummary summary) {
        return available(summary, SnapshotFreshness.STALE);
    }

    public static BlockSample missing() {
        return new BlockSample(SnapshotAvailability.MISSING, SnapshotFreshness.FRESH, Optional.empty());
    }

    public static BlockSample dirty() {
        return new BlockSample(SnapshotAvailability.DIRTY, SnapshotFreshness.STALE, Optional.empty());
    }

    public boolean isAvailable() {
        return availability == SnapshotAvailability.AVAILABLE;
    }

    /**
     * Reads freshness rather than availability, so both dirty factories answer true.
     */
    public boolean isDirty() {
        return freshness == SnapshotFreshness.STALE;
    }

    private static BlockSample available(BlockSummary summary, SnapshotFreshness freshness) {
        return new BlockSample(
            SnapshotAvailability.AVAILABLE,
            freshness,
            Optional.of(Objects.requireNonNull(summary, "summary"))
        );
    }
}
