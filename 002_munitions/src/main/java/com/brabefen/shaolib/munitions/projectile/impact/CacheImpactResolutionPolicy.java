/*
 * Chooses whether impact resolution accepts only cache hits or uncertain results too.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

public enum CacheImpactResolutionPolicy {
    CACHE_HIT_ONLY,
    CACHE_HIT_OR_UNCERTAIN
}
