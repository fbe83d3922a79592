/*
 * Pairs a projectile's base template settings with the projectile type used for its pellets.
 */
package com.brabefen.shaolib.munitions.projectile.template;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.FragmentingMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;

import java.util.Objects;

public record FragmentingMunitionTemplateSettings<P extends MunitionProperties & FragmentingMunitionProperties, S extends ProjectileServerState>(
    MunitionProjectileTemplateSettings<P> projectile,
    ProjectileType<S> pelletType
) {
    /**
     * Rejects null for either part with a NullPointerException that names the component.
     */
    public FragmentingMunitionTemplateSettings {
        projectile = Objects.requireNonNull(projectile, "projectile");
        pelletType = Objects.requireNonNull(pelletType, "pelletType");
    }
}
