/*
 * Whether cached data predates a recorded mutation of its chunk.
 */
package com.brabefen.shaolib.cache.memory;

public enum SnapshotFreshness {
    FRESH,
    STALE
}
