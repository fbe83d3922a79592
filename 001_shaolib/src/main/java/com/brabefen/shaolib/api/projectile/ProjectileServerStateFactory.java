/*
 * Produces the server state for a projectile from the projectile and its level. NONE ignores both
 * arguments and always returns the shared None instance.
 */
package com.brabefen.shaolib.api.projectile;

import net.minecraft.server.level.ServerLevel;

@FunctionalInterface
public interface ProjectileServerStateFactory<S extends ProjectileServerState> {

    ProjectileServerStateFactory<ProjectileServerState.None> NONE =
            (projectile, level) -> ProjectileServerState.None.INSTANCE;

    S create(ProjectileInstance projectile, ServerLevel level);

    static ProjectileServerStateFactory<ProjectileServerState.None> none() {
        return NONE;
    }
}
