/*
 * Holds the outcome of a stress run: the profile, tick and query totals, the longest tick,
 * nearest-rank latency percentiles, and counts per availability, freshness and source.
 */
package com.brabefen.shaolib.debug.stress;

import com.brabefen.shaolib.api.cache.CacheAvailability;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQuerySource;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public record CacheStressReport(
        CacheStressProfile profile,
        int elapsedTicks,
        long totalQueries,
        long totalNanos,
        long maxTickNanos,
        long p50Nanos,
        long p95Nanos,
        long p99Nanos,
        Map<CacheAvailability, Long> availabilityCounts,
        Map<CacheFreshness, Long> freshnessCounts,
        Map<CacheQuerySource, Long> sourceCounts
) {
    public CacheStressReport {
        profile = Objects.requireNonNull(profile, "profile");
        // Each map is copied into an unmodifiable map, so later updates to the job's live counters
        // do not change a report already issued; a null map becomes empty.
        availabilityCounts = copyEnumMap(availabilityCounts, CacheAvailability.class);
        freshnessCounts = copyEnumMap(freshnessCounts, CacheFreshness.class);
        sourceCounts = copyEnumMap(sourceCounts, CacheQuerySource.class);
    }

    public double averageNanosPerQuery() {
        // Zero queries yield 0.0 instead of NaN; for example, 2,000 ns over 4 queries gives 500.0.
        return this.totalQueries == 0L ? 0.0 : (double) this.totalNanos / (double) this.totalQueries;
    }

    private static <E extends Enum<E>> Map<E, Long> copyEnumMap(final Map<E, Long> source, final Class<E> enumType) {
        final EnumMap<E, Long> copy = new EnumMap<>(enumType);
        if (source != null) {
            copy.putAll(source);
        }
        return Map.copyOf(copy);
    }
}
