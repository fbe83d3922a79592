/*
 * Snapshot presence combined with the dirty flag into four chunk states.
 */
package com.brabefen.shaolib.cache.memory;

public enum SnapshotChunkState {
    READY,
    STALE,
    MISSING,
    DIRTY
}
