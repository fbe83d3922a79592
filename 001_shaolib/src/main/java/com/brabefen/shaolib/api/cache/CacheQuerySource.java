/*
 * Where a sample's data came from, including the states where no data came from any source.
 */
package com.brabefen.shaolib.api.cache;

public enum CacheQuerySource {
    LIVE_WORLD,
    MEMORY_CACHE,
    STALE_MEMORY_CACHE,
    STORE_RESTORE_PENDING,
    UNAVAILABLE
}
