package com.brabefen.shaolib.api.projectile.chunkload;

/**
 * Observable result of a projectile chunk-load attempt.
 */
public enum ProjectileChunkLoadStatus {
    /** The chunk was already loaded and was returned to the caller. */
    ALREADY_LOADED,
    /** The chunk was loaded and returned to the caller. */
    LOADED,
    /** The requested policy did not permit loading. */
    DENIED_BY_POLICY,
    /** The chunk could not be obtained. */
    FAILED
}
