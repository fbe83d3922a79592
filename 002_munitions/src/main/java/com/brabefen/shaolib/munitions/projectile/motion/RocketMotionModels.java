/*
 * Moves an unguided rocket. The model built here skips non-positive scales, resolves properties
 * per projectile, and hands the ballistics and rocket settings to
 * AerodynamicMotionModels.integrate. The rocket properties are first converted with
 * Spec.fromRocket, so all thrust, drag and rotation behaviour comes from that shared integrator.
 */
package com.brabefen.shaolib.munitions.projectile.motion;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModel;
import com.brabefen.shaolib.munitions.config.properties.BallisticMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.RocketMunitionProperties;

import java.util.Objects;

public final class RocketMotionModels {
    private RocketMotionModels() {
    }

    public static <P extends MunitionProperties & BallisticMunitionProperties & RocketMunitionProperties> ProjectileMotionModel configured(
        MunitionPropertyType<P> propertyType
    ) {
        return configured(MunitionPropertyResolver.configured(propertyType));
    }

    public static <P extends MunitionProperties & BallisticMunitionProperties & RocketMunitionProperties> ProjectileMotionModel configured(
        MunitionPropertyResolver<P> resolver
    ) {
        MunitionPropertyResolver<P> checkedResolver = Objects.requireNonNull(resolver, "resolver");
        // The scale check comes before property resolution, so no lookup happens for steps that
        // would not move the projectile.
        return (projectile, scale) -> {
            if (scale <= 0.0D) {
                return;
            }
            P properties = checkedResolver.resolve(projectile);
            integrate(
                projectile,
                scale,
                properties.ballistics(),
                properties.rocket()
            );
        };
    }

    /**
     * Public for callers that already hold resolved properties. It performs no checks of its own
     * and only converts the rocket settings before delegating.
     */
    public static void integrate(
        ProjectileInstance projectile,
        double scale,
        MunitionPropertyComponents.BallisticsProperties ballistics,
        MunitionPropertyComponents.RocketMotionProperties rocket
    ) {
        AerodynamicMotionModels.integrate(
            projectile,
            scale,
            ballistics,
            AerodynamicMotionModels.Spec.fromRocket(rocket)
        );
    }
}
