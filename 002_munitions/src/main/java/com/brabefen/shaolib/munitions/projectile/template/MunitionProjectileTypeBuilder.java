/*
 * Seeds a MunitionProjectileTemplateSettings.Builder from defaults and lets callers override
 * orientation sync, sync interval and lifetime. register() then passes the built settings to a
 * registrar supplied by the caller to obtain a ProjectileType. Invalid tick counts are reported
 * only when settings are built.
 */
package com.brabefen.shaolib.munitions.projectile.template;

import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public final class MunitionProjectileTypeBuilder<P extends MunitionProperties, S extends ProjectileServerState> {

    private final MunitionProjectileTemplateSettings.Builder<P> projectile;
    private final Function<MunitionProjectileTemplateSettings<P>, ProjectileType<S>> registrar;

    public MunitionProjectileTypeBuilder(
        MunitionProjectileTemplateSettings<P> defaults,
        ResourceLocation projectileId,
        MunitionPropertyType<P> propertyType,
        Function<MunitionProjectileTemplateSettings<P>, ProjectileType<S>> registrar
    ) {
        // builder() checks projectileId and propertyType before defaults is checked; only the
        // three tunable values are copied from defaults.
        this.projectile = MunitionProjectileTemplateSettings.builder(projectileId, propertyType)
            .from(Objects.requireNonNull(defaults, "defaults"));
        this.registrar = Objects.requireNonNull(registrar, "registrar");
    }

    public MunitionProjectileTypeBuilder<P, S> orientationSync(ProjectileOrientationSync orientationSync) {
        projectile.orientationSync(orientationSync);
        return this;
    }

    public MunitionProjectileTypeBuilder<P, S> syncIntervalTicks(int syncIntervalTicks) {
        projectile.syncIntervalTicks(syncIntervalTicks);
        return this;
    }

    public MunitionProjectileTypeBuilder<P, S> maxLifetimeTicks(int maxLifetimeTicks) {
        projectile.maxLifetimeTicks(maxLifetimeTicks);
        return this;
    }

    public MunitionProjectileTemplateSettings<P> buildSettings() {
        return projectile.build();
    }

    /**
     * Builds fresh settings on every call and returns whatever the registrar returns.
     */
    public ProjectileType<S> register() {
        return registrar.apply(buildSettings());
    }
}
