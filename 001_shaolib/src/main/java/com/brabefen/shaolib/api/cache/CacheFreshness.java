package com.brabefen.shaolib.api.cache;

/**
 * Whether cached data is current or marked DIRTY; the sample factories map DIRTY to the
 * STALE_MEMORY_CACHE source.
 */
public enum CacheFreshness {
    FRESH,
    DIRTY
}
