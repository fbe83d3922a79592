package com.brabefen.shaolib.api.projectile.chunkload;

/**
 * Facade for projectile-owned, explicitly requested chunk-load work.
 */
public interface ProjectileChunkServices {
    /** Returns whether the chunk is currently loaded. */
    boolean isLiveLoaded(int chunkX, int chunkZ);

    /**
     * Requests a live chunk for explicit projectile-owned work.
     *
     * @param chunkX chunk X coordinate
     * @param chunkZ chunk Z coordinate
     * @param policy requested loading policy
     * @return status plus the optional live chunk
     */
    ProjectileChunkLoadResult ensureLiveLoaded(int chunkX, int chunkZ, ProjectileChunkLoadPolicy policy);
}
