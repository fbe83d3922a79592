/*
 * Pluggable step that releases a smoke shell's payload at detonation, given the server context,
 * properties, position and velocity; its boolean result goes back to the shell behavior.
 */
package com.brabefen.shaolib.munitions.projectile.smoke;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;

import net.minecraft.world.phys.Vec3;

@FunctionalInterface
public interface SmokePayloadEmitter {
    boolean emit(
            ProjectileServerContext<SmokeShellState> context,
            SmokeShellProperties properties,
            Vec3 position,
            Vec3 detonationVelocity
    );
}
