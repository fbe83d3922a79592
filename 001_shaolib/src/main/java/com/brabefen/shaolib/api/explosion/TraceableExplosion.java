/*
 * Lets an explosion carry and expose an optional projectile trace through shaolib$ accessors.
 */
package com.brabefen.shaolib.api.explosion;

import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;

import java.util.Optional;

public interface TraceableExplosion {

    void shaolib$setProjectileTrace(ProjectileTraceSnapshot trace);

    Optional<ProjectileTraceSnapshot> shaolib$projectileTrace();
}
