/*
 * Builds and registers the projectile type for the grapeshot bag. The default template binds the
 * grapeshot_bag id and the GrapeshotBagProperties type to fixed settings, and
 * FragmentingMunitionTemplateSettings adds a pellet type. The template-based createType turns such
 * a template into a ProjectileType. That type uses the FuzedShellData schema, a configured motion
 * model, GrapeshotBagBehavior and FuzedShellSerializer, and is registered with ShaolibProjectiles.
 * The builder route lets callers change the id, property type or pellet type, and passes
 * createType as its factory.
 */
package com.brabefen.shaolib.munitions.projectile.grape;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.GrapeshotBagProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.template.FragmentingMunitionProjectileTypeBuilder;
import com.brabefen.shaolib.munitions.projectile.template.FragmentingMunitionTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class GrapeshotBagProjectile {

    public static final String ID = "grapeshot_bag";
    /**
     * Every builder and the no-argument createType start from this template, and the two numbers
     * go to MunitionProjectileTemplateSettings.of as given.
     */
    public static final MunitionProjectileTemplateSettings<GrapeshotBagProperties> DEFAULT_PROJECTILE_TEMPLATE =
            MunitionProjectileTemplateSettings.of(ShaolibMunitions.id(ID), GrapeshotBagProperties.TYPE, 10, 40);

    private GrapeshotBagProjectile() {
    }

    public static ProjectileType<GrapeshotBagState> createType() {
        // Reads the pellet type from MunitionsProjectiles at the time of the call.
        return createType(createTemplate(MunitionsProjectiles.GRAPESHOT_PELLET));
    }

    public static ProjectileType<GrapeshotBagState> createType(
            ResourceLocation projectileId,
            MunitionPropertyType<GrapeshotBagProperties> propertyType,
            ProjectileType<? extends ProjectileServerState> pelletType
    ) {
        // Shortcut for builder followed directly by register, with no further changes.
        return builder(projectileId, propertyType, pelletType).register();
    }

    public static <PS extends ProjectileServerState> FragmentingMunitionProjectileTypeBuilder<GrapeshotBagProperties, GrapeshotBagState, PS> builder(
            ResourceLocation projectileId,
            MunitionPropertyType<GrapeshotBagProperties> propertyType,
            ProjectileType<PS> pelletType
    ) {
        return new FragmentingMunitionProjectileTypeBuilder<>(
                DEFAULT_PROJECTILE_TEMPLATE,
                projectileId,
                propertyType,
                pelletType,
                GrapeshotBagProjectile::createType
        );
    }

    public static FragmentingMunitionTemplateSettings<GrapeshotBagProperties, GrapeshotPelletState> createTemplate(
            ProjectileType<GrapeshotPelletState> pelletType
    ) {
        // Pairs the default bag settings with the given pellet type.
        return new FragmentingMunitionTemplateSettings<>(DEFAULT_PROJECTILE_TEMPLATE, pelletType);
    }

    public static ProjectileType<GrapeshotBagState> createType(
            FragmentingMunitionTemplateSettings<GrapeshotBagProperties, ? extends ProjectileServerState> template
    ) {
        return ShaolibProjectiles.register(ProjectileType.builder(
                        template.projectile().projectileId(),
                        (projectile, world) -> new GrapeshotBagState()
                )
                .schema(FuzedShellData.SCHEMA)
                .motionModel(MunitionMotionModels.configured(template.projectile().propertyType()))
                .orientationSync(template.projectile().orientationSync())
                .behavior(new GrapeshotBagBehavior(template.projectile().propertyType(), template.pelletType()))
                .serializer(new FuzedShellSerializer<>())
                .syncIntervalTicks(template.projectile().syncIntervalTicks())
                .maxLifetimeTicks(template.projectile().maxLifetimeTicks())
                .build());
    }
}
