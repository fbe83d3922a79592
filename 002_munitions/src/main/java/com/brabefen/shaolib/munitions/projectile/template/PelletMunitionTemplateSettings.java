/*
 * Pairs a pellet projectile's base template settings with the damage kind for its entity hits. The
 * compact constructor rejects null for either part with a NullPointerException naming that part.
 */
package com.brabefen.shaolib.munitions.projectile.template;

import com.brabefen.shaolib.munitions.config.properties.EntityDamageMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.TimedMunitionProperties;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikeEntityImpact;

import java.util.Objects;

public record PelletMunitionTemplateSettings<P extends MunitionProperties & TimedMunitionProperties & EntityDamageMunitionProperties>(
    MunitionProjectileTemplateSettings<P> projectile,
    CbcLikeEntityImpact.DamageKind damageKind
) {
    public PelletMunitionTemplateSettings {
        projectile = Objects.requireNonNull(projectile, "projectile");
        damageKind = Objects.requireNonNull(damageKind, "damageKind");
    }
}
