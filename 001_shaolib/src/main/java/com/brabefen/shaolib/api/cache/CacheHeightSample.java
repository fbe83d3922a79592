/*
 * Result of a single column height lookup. It mirrors CacheBlockSample, but carries an OptionalInt
 * y in place of a block summary. An empty y together with AVAILABLE means the source answered but
 * found no matching height.
 */
package com.brabefen.shaolib.api.cache;

import java.util.Objects;
import java.util.OptionalInt;

public record CacheHeightSample(
        CacheAvailability availability,
        CacheFreshness freshness,
        CacheQuerySource source,
        OptionalInt y,
        boolean exact) {

    public CacheHeightSample {
        availability = Objects.requireNonNull(availability, "availability");
        freshness = Objects.requireNonNull(freshness, "freshness");
        source = Objects.requireNonNull(source, "source");
        y = Objects.requireNonNull(y, "y");
    }

    /**
     * A live-world height is always FRESH, sourced from LIVE_WORLD and exact. The y value may
     * still be empty.
     */
    public static CacheHeightSample live(OptionalInt y) {
        return new CacheHeightSample(
                CacheAvailability.AVAILABLE,
                CacheFreshness.FRESH,
                CacheQuerySource.LIVE_WORLD,
                Objects.requireNonNull(y, "y"),
                true);
    }

    /**
     * DIRTY freshness selects STALE_MEMORY_CACHE and FRESH selects MEMORY_CACHE. Cached heights
     * are never exact.
     */
    public static CacheHeightSample cache(OptionalInt y, CacheFreshness freshness) {
        return new CacheHeightSample(
                CacheAvailability.AVAILABLE,
                Objects.requireNonNull(freshness, "freshness"),
                freshness == CacheFreshness.DIRTY ? CacheQuerySource.STALE_MEMORY_CACHE : CacheQuerySource.MEMORY_CACHE,
                Objects.requireNonNull(y, "y"),
                false);
    }

    /**
     * Returns an empty y and an exact flag of false. The caller picks the availability, freshness
     * and source.
     */
    public static CacheHeightSample unavailable(CacheAvailability availability, CacheFreshness freshness, CacheQuerySource source) {
        return new CacheHeightSample(availability, freshness, source, OptionalInt.empty(), false);
    }
}
