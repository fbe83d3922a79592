/*
 * Moves an unguided munition by one update. The ballistics properties are resolved from the
 * projectile, and gravity plus optional linear or quadratic drag is computed from the velocity at
 * the start of the step. Position then advances by the constant-acceleration formula, and velocity
 * by acceleration times scale.
 */
package com.brabefen.shaolib.munitions.projectile.motion;

import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModel;
import com.brabefen.shaolib.munitions.config.properties.BallisticMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class MunitionMotionModels {
    private MunitionMotionModels() {
    }

    public static <P extends MunitionProperties & BallisticMunitionProperties> ProjectileMotionModel configured(
        MunitionPropertyType<P> propertyType
    ) {
        return configured(MunitionPropertyResolver.configured(propertyType));
    }

    public static <P extends MunitionProperties & BallisticMunitionProperties> ProjectileMotionModel configured(
        MunitionPropertyResolver<P> resolver
    ) {
        MunitionPropertyResolver<P> checkedResolver = Objects.requireNonNull(resolver, "resolver");
        // No scale guard here; a zero scale leaves position and velocity unchanged.
        return (projectile, scale) -> {
            MunitionPropertyComponents.BallisticsProperties ballistics = checkedResolver.resolve(projectile)
                .ballistics();
            Vec3 velocity = projectile.velocity();
            Vec3 acceleration = acceleration(velocity, ballistics);
            // Acceleration is held constant across the step. For example, v (1,0,0), a (0,-0.05,0)
            // and scale 2 move the position by (2,-0.1,0) and give a new velocity of (1,-0.1,0).
            projectile.setPosition(projectile.position()
                .add(velocity.scale(scale))
                .add(acceleration.scale(0.5D * scale * scale)));
            projectile.setVelocity(velocity.add(acceleration.scale(scale)));
        };
    }

    public static Vec3 acceleration(
        Vec3 velocity,
        MunitionPropertyComponents.BallisticsProperties ballistics
    ) {
        Objects.requireNonNull(velocity, "velocity");
        Objects.requireNonNull(ballistics, "ballistics");
        Vec3 acceleration = new Vec3(0.0D, ballistics.gravity(), 0.0D);
        double drag = ballistics.drag();
        // Drag is skipped when it is non-positive or the speed is near zero, so normalize never
        // runs on a near-zero vector.
        if (drag <= 0.0D || velocity.lengthSqr() < 1.0e-8D) {
            return acceleration;
        }

        // Quadratic drag has magnitude drag·|v|² against the motion; linear drag is simply
        // −drag·v. For example, drag 0.01 at speed 10 gives 1.0 quadratic or 0.1 linear.
        Vec3 dragAcceleration = ballistics.quadraticDrag()
            ? velocity.normalize().scale(-drag * velocity.lengthSqr())
            : velocity.scale(-drag);
        return acceleration.add(dragAcceleration);
    }
}
