/*
 * Cache states a chunk can report through CacheChunkSample.
 */
package com.brabefen.shaolib.api.cache;

public enum CacheChunkState {
    READY,
    STALE,
    DIRTY,
    MISSING,
    RESTORE_PENDING
}
