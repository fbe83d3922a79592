/*
 * Assembles the settings for a projectile that carries a pellet type, then hands them to a
 * registrar supplied by the caller. The constructor seeds a shared settings builder from defaults.
 * The setters overwrite orientation sync, sync interval, lifetime and pellet type. register()
 * builds a FragmentingMunitionTemplateSettings, passes it to the registrar and returns the
 * ProjectileType it produces. Tick values are checked only when settings are built, so bad values
 * surface from buildSettings() or register() and not from the setters.
 */
package com.brabefen.shaolib.munitions.projectile.template;

import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.FragmentingMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public final class FragmentingMunitionProjectileTypeBuilder<
    P extends MunitionProperties & FragmentingMunitionProperties,
    S extends ProjectileServerState,
    PS extends ProjectileServerState
> {

    /**
     * Holds the id, the property type and the three values copied from defaults; the orientation,
     * interval and lifetime setters below forward to it.
     */
    private final MunitionProjectileTemplateSettings.Builder<P> projectile;
    /**
     * Turns finished settings into the registered type with state S, which may differ from the
     * pellet state PS.
     */
    private final Function<FragmentingMunitionTemplateSettings<P, PS>, ProjectileType<S>> registrar;
    private ProjectileType<PS> pelletType;

    public FragmentingMunitionProjectileTypeBuilder(
        MunitionProjectileTemplateSettings<P> defaults,
        ResourceLocation projectileId,
        MunitionPropertyType<P> propertyType,
        ProjectileType<PS> pelletType,
        Function<FragmentingMunitionTemplateSettings<P, PS>, ProjectileType<S>> registrar
    ) {
        // builder() runs before defaults is checked, so a null projectileId or propertyType fails
        // first. from() copies only orientation sync, sync interval and lifetime, while the id and
        // property type come from the arguments.
        this.projectile = MunitionProjectileTemplateSettings.builder(projectileId, propertyType)
            .from(Objects.requireNonNull(defaults, "defaults"));
        this.pelletType = Objects.requireNonNull(pelletType, "pelletType");
        this.registrar = Objects.requireNonNull(registrar, "registrar");
    }

    public FragmentingMunitionProjectileTypeBuilder<P, S, PS> orientationSync(
        ProjectileOrientationSync orientationSync
    ) {
        projectile.orientationSync(orientationSync);
        return this;
    }

    public FragmentingMunitionProjectileTypeBuilder<P, S, PS> syncIntervalTicks(int syncIntervalTicks) {
        projectile.syncIntervalTicks(syncIntervalTicks);
        return this;
    }

    public FragmentingMunitionProjectileTypeBuilder<P, S, PS> maxLifetimeTicks(int maxLifetimeTicks) {
        projectile.maxLifetimeTicks(maxLifetimeTicks);
        return this;
    }

    public FragmentingMunitionProjectileTypeBuilder<P, S, PS> pelletType(ProjectileType<PS> pelletType) {
        this.pelletType = Objects.requireNonNull(pelletType, "pelletType");
        return this;
    }

    /**
     * Each call builds a new settings object from the current state, so later setter calls do not
     * change settings already returned.
     */
    public FragmentingMunitionTemplateSettings<P, PS> buildSettings() {
        return new FragmentingMunitionTemplateSettings<>(projectile.build(), pelletType);
    }

    /**
     * Calling this twice invokes the registrar twice with equal settings.
     */
    public ProjectileType<S> register() {
        return registrar.apply(buildSettings());
    }
}
