/*
 * Two constants choosing to ignore or prefetch a missing cache entry.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

public enum MissingCacheAction {
    IGNORE,
    PREFETCH
}
