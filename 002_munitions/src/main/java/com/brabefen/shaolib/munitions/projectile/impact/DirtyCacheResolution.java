/*
 * Four constants, one per way of resolving a dirty cache.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

public enum DirtyCacheResolution {
    REJECT,
    NARROW_ON_DIRTY_TRACE,
    NARROW_ON_HIT,
    ACCEPT_HIT_AS_REAL
}
