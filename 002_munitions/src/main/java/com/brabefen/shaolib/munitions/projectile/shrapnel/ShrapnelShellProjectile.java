/*
 * Builds and registers the projectile type for shrapnel shells. A fragmenting template pairs the
 * shell's projectile settings with the pellet type it scatters. createType(template) registers a
 * ProjectileType whose behavior is ShrapnelShellBehavior over that pellet type and whose
 * serializer is FuzedShellSerializer. The builder path starts from DEFAULT_PROJECTILE_TEMPLATE
 * with a caller's id, property type and pellet type, and hands that createType to
 * FragmentingMunitionProjectileTypeBuilder.
 */
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelShellProperties;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.template.FragmentingMunitionProjectileTypeBuilder;
import com.brabefen.shaolib.munitions.projectile.template.FragmentingMunitionTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class ShrapnelShellProjectile {
    public static final String ID = "shrapnel_shell";
    /**
     * Projectile settings only; createTemplate adds the pellet type to make a full template.
     */
    public static final MunitionProjectileTemplateSettings<ShrapnelShellProperties> DEFAULT_PROJECTILE_TEMPLATE =
        MunitionProjectileTemplateSettings.of(
            ShaolibMunitions.id(ID),
            ShrapnelShellProperties.TYPE,
            10,
            360
        );

    private ShrapnelShellProjectile() {
    }

    public static ProjectileType<ShrapnelShellState> createType() {
        // Reads MunitionsProjectiles.SHRAPNEL_PELLET when called, so that pellet type must already
        // be set at that point.
        return createType(createTemplate(MunitionsProjectiles.SHRAPNEL_PELLET));
    }

    public static ProjectileType<ShrapnelShellState> createType(
        ResourceLocation projectileId,
        MunitionPropertyType<ShrapnelShellProperties> propertyType,
        ProjectileType<? extends ProjectileServerState> pelletType
    ) {
        return builder(projectileId, propertyType, pelletType).register();
    }

    /**
     * The type parameter lets callers pass any pellet type, not only shrapnel pellets.
     */
    public static <PS extends ProjectileServerState> FragmentingMunitionProjectileTypeBuilder<
        ShrapnelShellProperties,
        ShrapnelShellState,
        PS
    > builder(
        ResourceLocation projectileId,
        MunitionPropertyType<ShrapnelShellProperties> propertyType,
        ProjectileType<PS> pelletType
    ) {
        return new FragmentingMunitionProjectileTypeBuilder<>(
            DEFAULT_PROJECTILE_TEMPLATE,
            projectileId,
            propertyType,
            pelletType,
            ShrapnelShellProjectile::createType
        );
    }

    /**
     * Accepts only shrapnel pellet types; shells that scatter other pellets go through builder or
     * the three-argument createType.
     */
    public static FragmentingMunitionTemplateSettings<ShrapnelShellProperties, ShrapnelPelletState> createTemplate(
        ProjectileType<ShrapnelPelletState> pelletType
    ) {
        return new FragmentingMunitionTemplateSettings<>(DEFAULT_PROJECTILE_TEMPLATE, pelletType);
    }

    public static ProjectileType<ShrapnelShellState> createType(
        FragmentingMunitionTemplateSettings<ShrapnelShellProperties, ? extends ProjectileServerState> template
    ) {
        // Each call registers a new type; the state factory ignores the projectile and level and
        // returns an empty ShrapnelShellState.
        return ShaolibProjectiles.register(ProjectileType.<ShrapnelShellState>builder(
                template.projectile().projectileId(),
                (projectile, level) -> new ShrapnelShellState()
            )
            .schema(FuzedShellData.SCHEMA)
            .motionModel(MunitionMotionModels.configured(template.projectile().propertyType()))
            .orientationSync(template.projectile().orientationSync())
            .behavior(new ShrapnelShellBehavior(template.projectile().propertyType(), template.pelletType()))
            .serializer(new FuzedShellSerializer<>())
            .syncIntervalTicks(template.projectile().syncIntervalTicks())
            .maxLifetimeTicks(template.projectile().maxLifetimeTicks())
            .build());
    }
}
