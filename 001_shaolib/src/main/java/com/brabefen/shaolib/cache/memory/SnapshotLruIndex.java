/*
 * Keeps the least-recently-used order of cached snapshot keys and reports which keys to evict once
 * more than maxSnapshots are tracked. Each key maps to the payload version it was tracked with, so
 * callers can drop only the payload that was evicted, and removals for an older version leave a
 * newer install tracked. install always records; touch records at most once per time bucket for
 * each TouchState. Map access is synchronized because an access-ordered LinkedHashMap reorders
 * itself even on reads.
 */
package com.brabefen.shaolib.cache.memory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

final class SnapshotLruIndex {
    /**
     * 100 ms in nanoseconds, that is 100_000_000.
     */
    static final long DEFAULT_TOUCH_WINDOW_NANOS = TimeUnit.MILLISECONDS.toNanos(100L);

    private final int maxSnapshots;
    private final long touchWindowNanos;
    /**
     * Access-order mode, set by the third argument, moves each put or get to the tail, so
     * iteration starts at the least recently used key.
     */
    private final Map<ChunkCacheKey, Long> accessOrder = new LinkedHashMap<>(16, 0.75F, true);

    SnapshotLruIndex(int maxSnapshots) {
        this(maxSnapshots, DEFAULT_TOUCH_WINDOW_NANOS);
    }

    SnapshotLruIndex(int maxSnapshots, long touchWindowNanos) {
        if (maxSnapshots <= 0) {
            throw new IllegalArgumentException("Snapshot cache size must be positive");
        }
        if (touchWindowNanos <= 0L) {
            throw new IllegalArgumentException("Snapshot touch window must be positive");
        }
        this.maxSnapshots = maxSnapshots;
        this.touchWindowNanos = touchWindowNanos;
    }

    List<EvictionCandidate> install(ChunkCacheKey key, long payloadVersion) {
        return track(key, payloadVersion);
    }

    List<EvictionCandidate> touch(ChunkCacheKey key, long payloadVersion, TouchState touchState) {
        // Access-order updates are throttled to at most one per touch window per entry.
        final long touchEpoch = System.nanoTime() / touchWindowNanos;
        if (!touchState.tryTouch(touchEpoch)) {
            return List.of();
        }
        return track(key, payloadVersion);
    }

    synchronized void remove(ChunkCacheKey key, long payloadVersion) {
        final Long trackedPayloadVersion = accessOrder.get(key);
        // Removes only when the tracked version matches, so a removal for a replaced payload does
        // not untrack the newer one.
        if (trackedPayloadVersion != null && trackedPayloadVersion == payloadVersion) {
            accessOrder.remove(key);
        }
    }

    /**
     * The new key sits at the tail, so with maxSnapshots at least 1 it is never its own eviction
     * candidate. Example: max 1 with A tracked, putting B makes size 2, and A is removed and
     * returned.
     */
    private synchronized List<EvictionCandidate> track(ChunkCacheKey key, long payloadVersion) {
        accessOrder.put(key, payloadVersion);
        if (accessOrder.size() <= maxSnapshots) {
            return List.of();
        }
        final List<EvictionCandidate> candidates = new ArrayList<>();
        final Iterator<Map.Entry<ChunkCacheKey, Long>> eldest = accessOrder.entrySet().iterator();
        while (accessOrder.size() > maxSnapshots && eldest.hasNext()) {
            final Map.Entry<ChunkCacheKey, Long> candidate = eldest.next();
            candidates.add(new EvictionCandidate(candidate.getKey(), candidate.getValue()));
            eldest.remove();
        }
        return candidates;
    }

    record EvictionCandidate(ChunkCacheKey key, long payloadVersion) {
    }

    static final class TouchState {
        private static final AtomicLongFieldUpdater<TouchState> LAST_TOUCH_EPOCH =
            AtomicLongFieldUpdater.newUpdater(TouchState.class, "lastTouchEpoch");

        /**
         * Starts at Long.MIN_VALUE so the first touch goes through.
         */
        private volatile long lastTouchEpoch = Long.MIN_VALUE;

        private boolean tryTouch(long epoch) {
            final long previous = lastTouchEpoch;
            // A failed compareAndSet means another thread moved this state first, and this call
            // skips its touch.
            return previous != epoch && LAST_TOUCH_EPOCH.compareAndSet(this, previous, epoch);
        }
    }
}
