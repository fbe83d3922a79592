/*
 * Stale-data policy carried by CacheQueryOptions; DEFAULT uses
 * ALLOW_STALE_ONLY_WHEN_LIVE_UNAVAILABLE.
 */
package com.brabefen.shaolib.api.cache;

public enum StaleCachePolicy {
    REJECT_STALE,
    ALLOW_STALE,
    ALLOW_STALE_ONLY_WHEN_LIVE_UNAVAILABLE
}
