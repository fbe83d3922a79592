/*
 * Runtime control over a projectile: discard it with a reason, or request a motion sync.
 */
package com.brabefen.shaolib.api.projectile.service;

public interface ProjectileRuntimeServices {

    void discard(String reason);

    void requestMotionSync();
}
