package com.brabefen.shaolib.api.projectile.chunkload;

/**
 * Policy used when a consumer needs a live chunk for projectile-adjacent work.
 */
public enum ProjectileChunkLoadPolicy {
    /**
     * Never load the target chunk.
     */
    NEVER,
    /**
     * Return a live chunk only if it is already loaded.
     */
    IF_ALREADY_LOADED,
    /**
     * Load the target chunk synchronously.
     */
    SYNC_LOAD
}
