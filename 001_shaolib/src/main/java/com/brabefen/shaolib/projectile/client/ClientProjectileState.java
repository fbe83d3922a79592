package com.brabefen.shaolib.projectile.client;

/**
 * Marker interface for projectile-type-owned client-side caches and rendering state.
 */
public interface ClientProjectileState {
    /**
     * Stateless placeholder for profiles that keep no client state, shared as one instance.
     */
    enum None implements ClientProjectileState {
        INSTANCE
    }
}
