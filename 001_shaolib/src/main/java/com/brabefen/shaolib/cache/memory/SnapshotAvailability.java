/*
 * Whether a lookup found a snapshot, found none, or found none after mutation.
 */
package com.brabefen.shaolib.cache.memory;

public enum SnapshotAvailability {
    AVAILABLE,
    MISSING,
    DIRTY
}
