/*
 * Result of a single block lookup against the chunk cache. It records whether data was available,
 * how fresh it is, which source supplied it, the block summary if any, and whether the value is
 * exact. The three factories fix these combinations so callers do not mix them inconsistently.
 */
package com.brabefen.shaolib.api.cache;

import com.brabefen.shaolib.cache.core.BlockSummary;

import java.util.Objects;
import java.util.Optional;

public record CacheBlockSample(
        CacheAvailability availability,
        CacheFreshness freshness,
        CacheQuerySource source,
        Optional<BlockSummary> summary,
        boolean exact) {

    /**
     * Every component except the primitive exact flag must be non-null; an absent summary is
     * expressed as Optional.empty().
     */
    public CacheBlockSample {
        availability = Objects.requireNonNull(availability, "availability");
        freshness = Objects.requireNonNull(freshness, "freshness");
        source = Objects.requireNonNull(source, "source");
        summary = Objects.requireNonNull(summary, "summary");
    }

    /**
     * A live-world read is always FRESH, sourced from LIVE_WORLD and exact.
     */
    public static CacheBlockSample live(BlockSummary summary) {
        return new CacheBlockSample(
                CacheAvailability.AVAILABLE,
                CacheFreshness.FRESH,
                CacheQuerySource.LIVE_WORLD,
                Optional.of(Objects.requireNonNull(summary, "summary")),
                true);
    }

    /**
     * The source follows from freshness: DIRTY gives STALE_MEMORY_CACHE and FRESH gives
     * MEMORY_CACHE. Cached samples are never exact.
     */
    public static CacheBlockSample cache(BlockSummary summary, CacheFreshness freshness) {
        return new CacheBlockSample(
                CacheAvailability.AVAILABLE,
                Objects.requireNonNull(freshness, "freshness"),
                freshness == CacheFreshness.DIRTY ? CacheQuerySource.STALE_MEMORY_CACHE : CacheQuerySource.MEMORY_CACHE,
                Optional.of(Objects.requireNonNull(summary, "summary")),
                false);
    }

    /**
     * Carries no summary and is never exact. The caller supplies all three status values, so they
     * need not match one another.
     */
    public static CacheBlockSample unavailable(CacheAvailability availability, CacheFreshness freshness, CacheQuerySource source) {
        return new CacheBlockSample(availability, freshness, source, Optional.empty(), false);
    }
}
