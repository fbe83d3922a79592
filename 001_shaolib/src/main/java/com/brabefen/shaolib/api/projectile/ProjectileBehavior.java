/*
 * Server hooks for a projectile type. Only the tick has default work, integrating motion over one
 * full step, so DEFAULT just moves the projectile.
 */
package com.brabefen.shaolib.api.projectile;

public interface ProjectileBehavior<S extends ProjectileServerState> {

    ProjectileBehavior<ProjectileServerState.None> DEFAULT = new ProjectileBehavior<ProjectileServerState.None>() {
    };

    default void onSpawn(ProjectileServerContext<S> context) {
    }

    default void tickServer(ProjectileServerContext<S> context) {
        context.steps().integrateMotion(1.0D);
    }

    default void onRemove(ProjectileServerContext<S> context, String reason) {
    }
}
