/*
 * Builds settings for a pellet projectile, combining base template settings with the damage kind
 * applied on entity impact, and registers them through a function supplied by the caller. The
 * constructor copies the base values and the damage kind from defaults, and the setters overwrite
 * them. register() passes a new PelletMunitionTemplateSettings to the registrar. Tick values are
 * validated only when settings are built.
 */
package com.brabefen.shaolib.munitions.projectile.template;

import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.EntityDamageMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.TimedMunitionProperties;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikeEntityImpact;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public final class PelletMunitionProjectileTypeBuilder<
    P extends MunitionProperties & TimedMunitionProperties & EntityDamageMunitionProperties,
    S extends ProjectileServerState
> {

    private final MunitionProjectileTemplateSettings.Builder<P> projectile;
    private final Function<PelletMunitionTemplateSettings<P>, ProjectileType<S>> registrar;
    /**
     * Never null, because it starts from the defaults record, which rejects null, and the setter
     * rejects null too.
     */
    private CbcLikeEntityImpact.DamageKind damageKind;

    public PelletMunitionProjectileTypeBuilder(
        PelletMunitionTemplateSettings<P> defaults,
        ResourceLocation projectileId,
        MunitionPropertyType<P> propertyType,
        Function<PelletMunitionTemplateSettings<P>, ProjectileType<S>> registrar
    ) {
        // Checked first so that a null defaults fails with a named message instead of failing at
        // defaults.projectile(). Of those base settings, only orientation sync, sync interval and
        // lifetime are copied.
        Objects.requireNonNull(defaults, "defaults");
        this.projectile = MunitionProjectileTemplateSettings.builder(projectileId, propertyType)
            .from(defaults.projectile());
        this.damageKind = defaults.damageKind();
        this.registrar = Objects.requireNonNull(registrar, "registrar");
    }

    public PelletMunitionProjectileTypeBuilder<P, S> orientationSync(
        ProjectileOrientationSync orientationSync
    ) {
        projectile.orientationSync(orientationSync);
        return this;
    }

    public PelletMunitionProjectileTypeBuilder<P, S> syncIntervalTicks(int syncIntervalTicks) {
        projectile.syncIntervalTicks(syncIntervalTicks);
        return this;
    }

    public PelletMunitionProjectileTypeBuilder<P, S> maxLifetimeTicks(int maxLifetimeTicks) {
        projectile.maxLifetimeTicks(maxLifetimeTicks);
        return this;
    }

    public PelletMunitionProjectileTypeBuilder<P, S> damageKind(CbcLikeEntityImpact.DamageKind damageKind) {
        this.damageKind = Objects.requireNonNull(damageKind, "damageKind");
        return this;
    }

    /**
     * Each call builds new records from the current state, and a tick value of zero or below
     * throws here.
     */
    public PelletMunitionTemplateSettings<P> buildSettings() {
        return new PelletMunitionTemplateSettings<>(projectile.build(), damageKind);
    }

    public ProjectileType<S> register() {
        return registrar.apply(buildSettings());
    }
}
