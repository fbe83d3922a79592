/*
 * Stores chunk snapshots in a concurrent map keyed by chunk cache key and gives each stored
 * payload a version that starts at 1 and rises by one each time that key is overwritten. Every put
 * and every successful lookup reports the key and version to a size-bounded index built from
 * maxSnapshots. Any eviction candidates the index hands back are removed from the map, but only if
 * the entry still has the version the index named, so a payload replaced in the meantime is kept.
 * Map changes run inside compute calls, so work on a single key is serialized.
 */
package com.brabefen.shaolib.cache.memory;

import com.brabefen.shaolib.cache.core.ChunkSnapshot;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

final class SnapshotPayloadCache {

    private final ConcurrentMap<ChunkCacheKey, SnapshotEntry> snapshots = new ConcurrentHashMap<>();

    private final SnapshotLruIndex snapshotLru;

    SnapshotPayloadCache(int maxSnapshots) {
        snapshotLru = new SnapshotLruIndex(maxSnapshots);
    }

    long put(ChunkCacheKey key, ChunkSnapshot snapshot) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(snapshot, "snapshot");

        // compute runs under the key's lock, so concurrent puts get distinct consecutive versions:
        // a key holding version 3 gets 4, and a new key gets 1.
        SnapshotEntry installed = snapshots.compute(key, (ignored, entry) -> new SnapshotEntry(snapshot, nextPayloadVersion(entry)));
        // The index is told about the new entry only after it is visible in the map, and any
        // candidates it returns are evicted right away, which may include other keys.
        trackSnapshot(key, installed);
        return installed.payloadVersion;
    }

    SnapshotLookup lookup(ChunkCacheKey key) {
        var entry = snapshots.get(Objects.requireNonNull(key, "key"));
        if (entry == null) {
            return SnapshotLookup.missing();
        }

        // A hit refreshes the entry in the index, and that refresh can also return eviction
        // candidates.
        touchSnapshot(key, entry);
        return SnapshotLookup.available(entry.snapshot);
    }

    boolean contains(ChunkCacheKey key) {
        return snapshots.containsKey(Objects.requireNonNull(key, "key"));
    }

    int size() {
        return snapshots.size();
    }

    void evictSnapshot(ChunkCacheKey key) {
        Objects.requireNonNull(key, "key");
        SnapshotEntry removed = snapshots.remove(key);
        if (removed != null) {
            // The index is told which version was dropped; when the key was absent, nothing
            // happens.
            snapshotLru.remove(key, removed.payloadVersion);
        }
    }

    private static long nextPayloadVersion(SnapshotEntry entry) {
        return entry == null ? 1 : entry.payloadVersion + 1;
    }

    private void trackSnapshot(ChunkCacheKey key, SnapshotEntry entry) {
        evictOverflow(snapshotLru.install(key, entry.payloadVersion));
    }

    private void touchSnapshot(ChunkCacheKey key, SnapshotEntry entry) {
        // The AtomicReference only carries the list out of the lambda and stays empty if the entry
        // was replaced or removed in between.
        AtomicReference<List<SnapshotLruIndex.EvictionCandidate>> candidates = new AtomicReference<>(List.of());
        // The touch runs under the key's lock and only while the entry is still current, so a
        // concurrent put cannot be overwritten in the index by an older version.
        snapshots.computeIfPresent(key, (ignored, current) -> {
            if (current == entry) {
                candidates.set(snapshotLru.touch(key, entry.payloadVersion, entry.touchState));
            }
            return current;
        });
        // Evicting after computeIfPresent returns matters because a ConcurrentHashMap remapping
        // function must not modify other mappings of the same map.
        evictOverflow(candidates.get());
    }

    private void evictOverflow(List<SnapshotLruIndex.EvictionCandidate> candidates) {
        for (SnapshotLruIndex.EvictionCandidate candidate : candidates) {
            evictSnapshotIfVersion(candidate.key(), candidate.payloadVersion());
        }
    }

    // Removes the entry only if it still carries the given version, so a newer payload survives
    private void evictSnapshotIfVersion(ChunkCacheKey key, long payloadVersion) {
        EvictionAttempt attempt = new EvictionAttempt();
        snapshots.computeIfPresent(key, (ignored, entry) -> {
            if (entry.payloadVersion != payloadVersion) {
                return entry;
            }
            // The flag carries the outcome out of the lambda, so the index is updated only after
            // the map removal has finished.
            attempt.evicted = true;
            return null;
        });
        if (attempt.evicted) {
            snapshotLru.remove(key, payloadVersion);
        }
    }

    private static final class SnapshotEntry {
        private final ChunkSnapshot snapshot;
        private final long payloadVersion;
        /**
         * Each new entry gets its own TouchState, which is passed to every touch of that entry and
         * is replaced along with the entry on a put.
         */
        private final SnapshotLruIndex.TouchState touchState = new SnapshotLruIndex.TouchState();

        private SnapshotEntry(
                ChunkSnapshot snapshot,
                long payloadVersion
        ) {
            // nextPayloadVersion yields at least 1, so this check can only fail if a version ever
            // wrapped past Long.MAX_VALUE.
            if (payloadVersion <= 0) {
                throw new IllegalArgumentException("Snapshot payload versions must be positive");
            }
            this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
            this.payloadVersion = payloadVersion;
        }
    }

    /**
     * Holds an Optional that is empty on a miss.
     */
    record SnapshotLookup(Optional<ChunkSnapshot> snapshot) {
        private static SnapshotLookup available(ChunkSnapshot snapshot) {
            return new SnapshotLookup(Optional.of(Objects.requireNonNull(snapshot, "snapshot")));
        }

        private static SnapshotLookup missing() {
            return new SnapshotLookup(Optional.empty());
        }
    }

    /**
     * This mutable holder exists because a lambda can only capture effectively final locals.
     */
    private static final class EvictionAttempt {
        private boolean evicted;
    }
}
