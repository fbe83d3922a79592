/*
 * Tracks, per chunk key, whether the chunk was mutated since its snapshot was stored, a mutation
 * epoch counter, and whether a snapshot capture is in flight. Each update runs inside a
 * ConcurrentHashMap compute call, so it is atomic per key. A capture runs beginCapture, then
 * completeCapture or abandonCapture; mutations recorded in between raise the epoch, which
 * completeCapture compares with the token to pick FRESH, STALE or REJECTED. A key with no entry
 * reads as clean at epoch 0.
 */
package com.brabefen.shaolib.cache.memory;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

final class ChunkMutationIndex {
    private final ConcurrentMap<ChunkCacheKey, MutationEntry> mutations = new ConcurrentHashMap<>();

    /**
     * Returns the epoch after recording. An idle dirty entry is returned unchanged, so repeated
     * mutations coalesce, but while a capture is in flight each mutation bumps the epoch so the
     * capture can tell it missed changes. Example: no entry gives 1, a second mutation still 1,
     * then beginCapture and another mutation gives 2.
     */
    long recordMutation(ChunkCacheKey key) {
        Objects.requireNonNull(key, "key");
        final MutationAttempt attempt = new MutationAttempt();
        mutations.compute(key, (ignored, entry) -> {
            if (entry == null) {
                attempt.epoch = 1L;
                return MutationEntry.dirty(1L, false);
            }
            if (entry.dirty && !entry.captureInFlight) {
                attempt.epoch = entry.epoch;
                return entry;
            }
            final long nextEpoch = entry.epoch + 1L;
            attempt.epoch = nextEpoch;
            return MutationEntry.dirty(nextEpoch, entry.captureInFlight);
        });
        return attempt.epoch;
    }

    long epoch(ChunkCacheKey key) {
        final MutationEntry entry = mutations.get(Objects.requireNonNull(key, "key"));
        return entry == null ? 0L : entry.epoch;
    }

    boolean isDirty(ChunkCacheKey key) {
        final MutationEntry entry = mutations.get(Objects.requireNonNull(key, "key"));
        return entry != null && entry.dirty;
    }

    Set<ChunkCacheKey> dirtyKeys() {
        return mutations.entrySet()
            .stream()
            .filter(entry -> entry.getValue().dirty)
            .map(Map.Entry::getKey)
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * True only if nothing changed since the caller read expectedEpoch: no entry with expected 0,
     * or a clean entry with no capture in flight at the same epoch.
     */
    boolean canRestoreClean(ChunkCacheKey key, long expectedEpoch) {
        Objects.requireNonNull(key, "key");
        final MutationEntry entry = mutations.get(key);
        if (entry == null) {
            return expectedEpoch == 0L;
        }
        return !entry.dirty && !entry.captureInFlight && entry.epoch == expectedEpoch;
    }

    /**
     * Empty when a capture for the key is already in flight. Otherwise the token records the
     * current epoch, and an absent key gets a clean entry at epoch 0 so later mutations have
     * something to bump.
     */
    Optional<InMemoryChunkCache.CaptureToken> beginCapture(ChunkCacheKey key) {
        Objects.requireNonNull(key, "key");
        final CaptureAttempt attempt = new CaptureAttempt();
        mutations.compute(key, (ignored, entry) -> {
            if (entry != null && entry.captureInFlight) {
                return entry;
            }
            final MutationEntry nextEntry = entry == null
                ? MutationEntry.clean(0L, true)
                : entry.withCaptureInFlight(true);
            attempt.token = new InMemoryChunkCache.CaptureToken(key, nextEntry.epoch);
            return nextEntry;
        });
        return Optional.ofNullable(attempt.token);
    }

    InMemoryChunkCache.CaptureInstallResult completeCapture(InMemoryChunkCache.CaptureToken token) {
        Objects.requireNonNull(token, "token");
        final CaptureCompletion completion = new CaptureCompletion();
        // computeIfPresent leaves the result REJECTED when the entry is gone, as after put clears
        // it, or when no capture is in flight.
        mutations.computeIfPresent(token.key(), (ignored, entry) -> {
            if (!entry.captureInFlight) {
                return entry;
            }
            // An unchanged epoch means the capture saw every mutation, so the entry is dropped and
            // the chunk reads clean. Example: token epoch 1 and no mutations since gives FRESH.
            if (entry.epoch == token.epoch()) {
                completion.result = InMemoryChunkCache.CaptureInstallResult.FRESH;
                return null;
            }
            // The epoch moved on: a dirty entry still lets the capture install as STALE and stays
            // dirty for a later capture; a clean one leaves REJECTED. Either way the in-flight
            // flag is cleared.
            if (entry.dirty) {
                completion.result = InMemoryChunkCache.CaptureInstallResult.STALE;
            }
            return entry.withCaptureInFlight(false);
        });
        return completion.result;
    }

    void abandonCapture(InMemoryChunkCache.CaptureToken token) {
        Objects.requireNonNull(token, "token");
        mutations.computeIfPresent(token.key(), (ignored, entry) -> {
            if (!entry.captureInFlight) {
                return entry;
            }
            // Only an unchanged, clean entry is removed, restoring the no-entry state; a dirty or
            // bumped entry keeps its epoch and dirty flag.
            if (entry.epoch == token.epoch() && !entry.dirty) {
                return null;
            }
            return entry.withCaptureInFlight(false);
        });
    }

    void clear(ChunkCacheKey key) {
        mutations.remove(Objects.requireNonNull(key, "key"));
    }

    /**
     * Mutable holders let the compute lambdas hand a value back, since lambdas cannot assign
     * enclosing locals.
     */
    private static final class MutationAttempt {
        private long epoch;
    }

    private static final class CaptureAttempt {
        private InMemoryChunkCache.CaptureToken token;
    }

    private static final class CaptureCompletion {
        private InMemoryChunkCache.CaptureInstallResult result =
            InMemoryChunkCache.CaptureInstallResult.REJECTED;
    }

    private record MutationEntry(boolean dirty, long epoch, boolean captureInFlight) {
        private static MutationEntry dirty(long epoch, boolean captureInFlight) {
            return new MutationEntry(true, epoch, captureInFlight);
        }

        private static MutationEntry clean(long epoch, boolean captureInFlight) {
            return new MutationEntry(false, epoch, captureInFlight);
        }

        private MutationEntry withCaptureInFlight(boolean captureInFlight) {
            return new MutationEntry(dirty, epoch, captureInFlight);
        }
    }
}
