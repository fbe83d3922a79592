/*
 * One motion step that advances a projectile in place by a time scale.
 */
package com.brabefen.shaolib.api.projectile.motion;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;

@FunctionalInterface
public interface ProjectileMotionModel {

    void integrate(ProjectileInstance projectile, double scale);
}
