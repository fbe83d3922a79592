/*
 * Marker type for per-projectile server state; None is the shared stateless value.
 */
package com.brabefen.shaolib.api.projectile;

public interface ProjectileServerState {

    enum None implements ProjectileServerState {
        INSTANCE
    }
}
