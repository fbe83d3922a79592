/*
 * Categories for whether a cache sample carries data; the live and cache factories of the sample
 * records always set AVAILABLE.
 */
package com.brabefen.shaolib.api.cache;

public enum CacheAvailability {
    AVAILABLE,
    MISSING,
    DIRTY,
    UNAVAILABLE
}
