/*
 * Defines and registers the flak autocannon projectile type. Callers can take the default through
 * createType(), pass an id, property type and pellet type for a variant, or get a
 * FragmentingMunitionProjectileTypeBuilder to adjust settings before registering. The
 * template-taking createType assembles the type from a template plus a pellet type. It uses the
 * fuzed-shell schema and serializer, a motion model configured from the property type, and a
 * FlakAutocannonBehavior given the same property and pellet types.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon.flak;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.FlakAutocannonProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.shrapnel.ShrapnelPelletState;
import com.brabefen.shaolib.munitions.projectile.template.FragmentingMunitionProjectileTypeBuilder;
import com.brabefen.shaolib.munitions.projectile.template.FragmentingMunitionTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class FlakAutocannonProjectile {
    public static final String ID = "flak_autocannon";
    /**
     * Shared defaults for this projectile; builder hands them to the builder alongside the
     * caller's id and property type.
     */
    public static final MunitionProjectileTemplateSettings<FlakAutocannonProperties> DEFAULT_PROJECTILE_TEMPLATE =
            MunitionProjectileTemplateSettings.of(
                    ShaolibMunitions.id(ID),
                    FlakAutocannonProperties.TYPE,
                    10,
                    180
            );

    /**
     * Only static factories live here, so the class is never instantiated.
     */
    private FlakAutocannonProjectile() {
    }

    /**
     * Registers the standard flak shell from the default template, with shrapnel pellets as
     * fragments.
     */
    public static ProjectileType<FlakAutocannonState> createType() {
        return createType(createTemplate(MunitionsProjectiles.SHRAPNEL_PELLET));
    }

    public static ProjectileType<FlakAutocannonState> createType(
            ResourceLocation projectileId,
            MunitionPropertyType<FlakAutocannonProperties> propertyType,
            ProjectileType<? extends ProjectileServerState> pelletType
    ) {
        return builder(projectileId, propertyType, pelletType).register();
    }

    /**
     * Generic in the pellet state, so any pellet type can be paired with the flak shell; the
     * builder receives this class's createType as its factory.
     */
    public static <PS extends ProjectileServerState> FragmentingMunitionProjectileTypeBuilder<
            FlakAutocannonProperties,
            FlakAutocannonState,
            PS
            > builder(
            ResourceLocation projectileId,
            MunitionPropertyType<FlakAutocannonProperties> propertyType,
            ProjectileType<PS> pelletType
    ) {
        return new FragmentingMunitionProjectileTypeBuilder<>(
                DEFAULT_PROJECTILE_TEMPLATE,
                projectileId,
                propertyType,
                pelletType,
                FlakAutocannonProjectile::createType
        );
    }

    /**
     * Accepts only shrapnel-pellet types; use builder to pair the shell with other pellet types.
     */
    public static FragmentingMunitionTemplateSettings<
            FlakAutocannonProperties,
            ShrapnelPelletState
            > createTemplate(
            ProjectileType<ShrapnelPelletState> pelletType
    ) {
        return new FragmentingMunitionTemplateSettings<>(DEFAULT_PROJECTILE_TEMPLATE, pelletType);
    }

    public static ProjectileType<FlakAutocannonState> createType(
            FragmentingMunitionTemplateSettings<
                    FlakAutocannonProperties,
                    ? extends ProjectileServerState
                    > template
    ) {
        // Each spawned projectile gets a fresh FlakAutocannonState. FuzedShellData.SCHEMA supplies
        // the load-policy field that FlakAutocannonBehavior reads when it spawns pellets. Id,
        // property type, orientation sync, sync interval and lifetime all come from the template's
        // projectile settings.
        return ShaolibProjectiles.register(ProjectileType.builder(
                        template.projectile().projectileId(),
                        (projectile, level) -> new FlakAutocannonState()
                )
                .schema(FuzedShellData.SCHEMA)
                .motionModel(MunitionMotionModels.configured(template.projectile().propertyType()))
                .orientationSync(template.projectile().orientationSync())
                .behavior(new FlakAutocannonBehavior(
                        template.projectile().propertyType(),
                        template.pelletType()
                ))
                .serializer(new FuzedShellSerializer<>())
                .syncIntervalTicks(template.projectile().syncIntervalTicks())
                .maxLifetimeTicks(template.projectile().maxLifetimeTicks())
                .build());
    }
}
