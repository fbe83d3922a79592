/*
 * Modes for sending orientation: never, at spawn only, or with movement.
 */
package com.brabefen.shaolib.api.projectile;

public enum ProjectileOrientationSync {
    NONE,
    SPAWN_ONLY,
    MOVEMENT
}
