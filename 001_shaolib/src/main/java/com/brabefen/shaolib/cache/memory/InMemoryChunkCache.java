/*
 * Chunk snapshot cache that pairs a bounded payload store with a mutation index, so every read can
 * say whether cached data is current. Writers store snapshots with put or through the capture
 * sequence beginCapture, then putCaptured or abandonCapture; markDirty records world changes
 * between captures. Reads go through lookup, which joins the dirty flag with the stored payload
 * into available, missing or dirty, and DimensionCacheView turns that into block and height
 * samples.
 */
package com.brabefen.shaolib.cache.memory;

import com.brabefen.shaolib.cache.core.ChunkSnapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class InMemoryChunkCache {
    public static final int DEFAULT_MAX_SNAPSHOTS = 40_960;

    private final SnapshotPayloadCache snapshots;
    private final ChunkMutationIndex mutations = new ChunkMutationIndex();

    public InMemoryChunkCache() {
        this(DEFAULT_MAX_SNAPSHOTS);
    }

    public InMemoryChunkCache(int maxSnapshots) {
        this.snapshots = new SnapshotPayloadCache(maxSnapshots);
    }

    public CacheView view(String dimensionId) {
        return new DimensionCacheView(Objects.requireNonNull(dimensionId, "dimensionId"));
    }

    /**
     * Clears the mutation record after storing, so the chunk reads fresh, its epoch returns to 0,
     * and any capture token still outstanding is later REJECTED because completeCapture finds no
     * entry.
     */
    public long put(ChunkCacheKey key, ChunkSnapshot snapshot) {
        final long payloadVersion = snapshots.put(key, snapshot);
        mutations.clear(key);
        return payloadVersion;
    }

    public long put(String dimensionId, int chunkX, int chunkZ, ChunkSnapshot snapshot) {
        return put(new ChunkCacheKey(dimensionId, chunkX, chunkZ), snapshot);
    }

    public long markDirty(ChunkCacheKey key) {
        return mutations.recordMutation(key);
    }

    public long markDirty(String dimensionId, int chunkX, int chunkZ) {
        return markDirty(new ChunkCacheKey(dimensionId, chunkX, chunkZ));
    }

    public long markDirtyAtBlock(String dimensionId, int blockX, int blockZ) {
        return markDirty(ChunkCacheKey.fromBlockCoordinates(dimensionId, blockX, blockZ));
    }

    /**
     * The value to pass to putRestoredIfClean or canRefreshMissing; both refuse when the epoch has
     * changed since it was read.
     */
    public long mutationEpoch(ChunkCacheKey key) {
        return mutations.epoch(key);
    }

    /**
     * Unlike put, leaves the mutation record untouched and stores only when canRestoreClean
     * passes.
     */
    public boolean putRestoredIfClean(ChunkCacheKey key, long mutationEpoch, ChunkSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        if (!mutations.canRestoreClean(key, mutationEpoch)) {
            return false;
        }
        snapshots.put(key, snapshot);
        return true;
    }

    public Optional<CaptureToken> beginCapture(ChunkCacheKey key) {
        return mutations.beginCapture(key);
    }

    /**
     * completeCapture decides first; a STALE result still stores the snapshot, but the entry stays
     * dirty, so reads report STALE freshness until a later put or fresh capture.
     */
    public CaptureInstallResult putCaptured(CaptureToken token, ChunkSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        final CaptureInstallResult result = mutations.completeCapture(token);
        if (!result.installed()) {
            return result;
        }
        snapshots.put(token.key(), snapshot);
        return result;
    }

    public void abandonCapture(CaptureToken token) {
        mutations.abandonCapture(token);
    }

    public void evictSnapshot(ChunkCacheKey key) {
        snapshots.evictSnapshot(key);
    }

    /**
     * Example: a stored snapshot on a dirty chunk gives STALE; no snapshot and no mutation gives
     * MISSING.
     */
    public SnapshotChunkState state(ChunkCacheKey key) {
        Objects.requireNonNull(key, "key");
        final boolean dirty = mutations.isDirty(key);
        final boolean hasSnapshot = snapshots.contains(key);
        if (hasSnapshot) {
            return dirty ? SnapshotChunkState.STALE : SnapshotChunkState.READY;
        }
        return dirty ? SnapshotChunkState.DIRTY : SnapshotChunkState.MISSING;
    }

    /**
     * Only available lookups yield a sample; MISSING and DIRTY both give empty.
     */
    public Optional<SnapshotSample> snapshot(ChunkCacheKey key) {
        final CacheLookup lookup = lookup(Objects.requireNonNull(key, "key"));
        if (lookup.availability != SnapshotAvailability.AVAILABLE) {
            return Optional.empty();
        }
        return Optional.of(new SnapshotSample(lookup.snapshot, lookup.freshness));
    }

    public int size() {
        return snapshots.size();
    }

    public Set<ChunkCacheKey> dirtyKeys() {
        return mutations.dirtyKeys();
    }

    /**
     * True only for a clean chunk with no snapshot whose epoch still equals the one the caller
     * read; with no entry that epoch is 0.
     */
    public boolean canRefreshMissing(ChunkCacheKey key, long mutationEpoch) {
        return state(key) == SnapshotChunkState.MISSING && mutations.epoch(key) == mutationEpoch;
    }

    public enum CaptureInstallResult {
        FRESH,
        STALE,
        REJECTED;

        /**
         * Covers both FRESH and STALE, the two results after which putCaptured stores the
         * snapshot.
         */
        public boolean installed() {
            return this != REJECTED;
        }

        public boolean fresh() {
            return this == FRESH;
        }
    }

    public record CaptureToken(ChunkCacheKey key, long epoch) {
        public CaptureToken {
            Objects.requireNonNull(key, "key");
        }
    }

    public record SnapshotSample(
        ChunkSnapshot snapshot,
        SnapshotFreshness freshness
    ) {
        public SnapshotSample {
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            freshness = Objects.requireNonNull(freshness, "freshness");
        }
    }

    /**
     * A present payload makes the lookup available whatever the dirty flag says; the flag only
     * picks STALE or FRESH. Without a payload it separates DIRTY from MISSING.
     */
    private CacheLookup lookup(ChunkCacheKey key) {
        final boolean dirty = mutations.isDirty(key);
        final SnapshotPayloadCache.SnapshotLookup payload = snapshots.lookup(key);
        if (payload.snapshot().isPresent()) {
            return CacheLookup.available(
                payload.snapshot().orElseThrow(),
                dirty ? SnapshotFreshness.STALE : SnapshotFreshness.FRESH
            );
        }
        return dirty ? CacheLookup.dirty() : CacheLookup.missing();
    }

    /**
     * floorMod keeps negative coordinates in range: -1 maps to LOCAL_SIDE_LENGTH - 1, where the %
     * operator would give -1.
     */
    private static int localCoordinate(int blockCoordinate) {
        return Math.floorMod(blockCoordinate, ChunkSnapshot.LOCAL_SIDE_LENGTH);
    }

    /**
     * Holds only the dimension id, so each call does a fresh lookup and sees puts and mutations
     * made after the view was created.
     */
    private final class DimensionCacheView implements CacheView {
        private final String dimensionId;

        private DimensionCacheView(String dimensionId) {
            this.dimensionId = dimensionId;
        }

        @Override
        public BlockSample block(int blockX, int y, int blockZ) {
            // The chunk comes from the shifted block coordinates and the position inside it from
            // localCoordinate.
            final CacheLookup lookup = lookup(ChunkCacheKey.fromBlockCoordinates(dimensionId, blockX, blockZ));
            return switch (lookup.availability) {
                case AVAILABLE -> lookup.freshness == SnapshotFreshness.STALE
                    ? BlockSample.dirty(lookup.snapshot.block(localCoordinate(blockX), y, localCoordinate(blockZ)))
                    : BlockSample.available(lookup.snapshot.block(localCoordinate(blockX), y, localCoordinate(blockZ)));
                case MISSING -> BlockSample.missing();
                case DIRTY -> BlockSample.dirty();
            };
        }

        @Override
        public HeightSample height(int blockX, int blockZ, SnapshotHeightKind kind) {
            Objects.requireNonNull(kind, "kind");
            final CacheLookup lookup = lookup(ChunkCacheKey.fromBlockCoordinates(dimensionId, blockX, blockZ));
            return switch (lookup.availability) {
                case AVAILABLE -> lookup.freshness == SnapshotFreshness.STALE
                    ? HeightSample.dirty(kind.height(lookup.snapshot, localCoordinate(blockX), localCoordinate(blockZ)))
                    : HeightSample.available(kind.height(lookup.snapshot, localCoordinate(blockX), localCoordinate(blockZ)));
                case MISSING -> HeightSample.missing();
                case DIRTY -> HeightSample.dirty();
            };
        }
    }

    /**
     * snapshot is null for MISSING and DIRTY; the views read it only in the AVAILABLE branch.
     */
    private record CacheLookup(
        SnapshotAvailability availability,
        SnapshotFreshness freshness,
        ChunkSnapshot snapshot
    ) {
        private static CacheLookup available(ChunkSnapshot snapshot, SnapshotFreshness freshness) {
            return new CacheLookup(
                SnapshotAvailability.AVAILABLE,
                Objects.requireNonNull(freshness, "freshness"),
                Objects.requireNonNull(snapshot, "snapshot")
            );
        }

        private static CacheLookup missing() {
            return new CacheLookup(SnapshotAvailability.MISSING, SnapshotFreshness.FRESH, null);
        }

        private static CacheLookup dirty() {
            return new CacheLookup(SnapshotAvailability.DIRTY, SnapshotFreshness.STALE, null);
        }
    }
}
