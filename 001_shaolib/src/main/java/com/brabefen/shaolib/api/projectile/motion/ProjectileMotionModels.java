/*
 * Supplies motion models that update a projectile's position, and optionally its velocity, in
 * place for one step of length scale. The linear model is a single shared instance.
 */
package com.brabefen.shaolib.api.projectile.motion;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class ProjectileMotionModels {

    private static final ProjectileMotionModel LINEAR =
            (projectile, scale) -> projectile.setPosition(projectile.position().add(projectile.velocity().scale(scale)));

    private ProjectileMotionModels() {
    }

    public static ProjectileMotionModel linear() {
        return LINEAR;
    }

    public static ProjectileMotionModel constantAcceleration(Vec3 acceleration) {
        Vec3 checked = Objects.requireNonNull(acceleration, "acceleration");
        return (projectile, scale) -> {
            Vec3 velocity = projectile.velocity();
            Vec3 deltaV = checked.scale(scale);
            // The position step uses the velocity from before this step, so the velocity is
            // written only after it. For example, with velocity (1,0,0), acceleration (0,-2,0) and
            // scale 0.5, the position moves by (0.5,-0.25,0) and the velocity becomes (1,-1,0).
            projectile.setPosition(projectile.position().add(velocity.scale(scale)).add(checked.scale(0.5D * scale * scale)));
            projectile.setVelocity(velocity.add(deltaV));
        };
    }
}
