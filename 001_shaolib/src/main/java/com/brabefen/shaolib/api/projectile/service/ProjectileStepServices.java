/*
 * Per-step operations: advance motion by a time scale, or advance and cast a ray with the given
 * options, returning the sweep result.
 */
package com.brabefen.shaolib.api.projectile.service;

import com.brabefen.shaolib.api.projectile.ProjectileSweepResult;
import com.brabefen.shaolib.api.raycast.RaycastOptions;

public interface ProjectileStepServices {

    void integrateMotion(double scale);

    ProjectileSweepResult integrateAndRaycast(double scale, RaycastOptions options);
}
