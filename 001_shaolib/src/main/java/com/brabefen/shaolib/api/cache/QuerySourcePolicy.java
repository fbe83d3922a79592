/*
 * Source-selection policy carried by CacheQueryOptions; the builder default is LIVE_THEN_CACHE.
 */
package com.brabefen.shaolib.api.cache;

public enum QuerySourcePolicy {
    CACHE_ONLY,
    LIVE_ONLY,
    LIVE_THEN_CACHE,
    CACHE_THEN_LIVE
}
