/*
 * Point-in-time cache counters: the int fields are current counts and the long fields are
 * cumulative failure totals.
 */
package com.brabefen.shaolib.api.cache;

public record CacheStatsSnapshot(
        int memorySnapshotCount,
        int dirtyKeyCount,
        int pendingRestoreCount,
        long storeReadFailureCount,
        long storeWriteFailureCount,
        long snapshotBuildFailureCount) {
}
