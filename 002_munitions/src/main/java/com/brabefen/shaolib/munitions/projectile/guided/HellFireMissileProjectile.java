/*
 * Registers the hellfire guided missile projectile type. DEFAULT_TEMPLATE supplies the id, the
 * HELLFIRE property type, movement-based orientation sync and two tick counts.
 * createType(template) combines a fresh GuidedMissileState per projectile, the FuzedShellData
 * schema, a proportional navigation motion model, GuidedMissileBehavior and
 * GuidedMissileSerializer, and registers the result through ShaolibProjectiles. The builder path
 * hands that same method to MunitionProjectileTypeBuilder as its registration callback.
 */
package com.brabefen.shaolib.munitions.projectile.guided;

import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.GuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.motion.GuidedAerodynamicMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTypeBuilder;

import net.minecraft.resources.ResourceLocation;

public final class HellFireMissileProjectile {
    public static final String ID = "hellfire_missile";
    /**
     * Also serves as the base template that builder() passes on.
     */
    public static final MunitionProjectileTemplateSettings<GuidedMissileProperties> DEFAULT_TEMPLATE =
            new MunitionProjectileTemplateSettings<>(
                    ShaolibMunitions.id(ID),
                    GuidedMissileProperties.HELLFIRE_TYPE,
                    ProjectileOrientationSync.MOVEMENT,
                    5,
                    240
            );

    /**
     * The class only holds static factories.
     */
    private HellFireMissileProjectile() {
    }

    /**
     * Registers the type with the unchanged default template.
     */
    public static ProjectileType<GuidedMissileState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

    /**
     * Combines builder() with register() for callers that only change the id and property type.
     */
    public static ProjectileType<GuidedMissileState> createType(
            ResourceLocation projectileId,
            MunitionPropertyType<GuidedMissileProperties> propertyType
    ) {
        return builder(projectileId, propertyType).register();
    }

    public static MunitionProjectileTypeBuilder<GuidedMissileProperties, GuidedMissileState> builder(
            ResourceLocation projectileId,
            MunitionPropertyType<GuidedMissileProperties> propertyType
    ) {
        // Passes createType(template) as the callback, so a customized registration goes through
        // the same assembly as the default one.
        return new MunitionProjectileTypeBuilder<>(
                DEFAULT_TEMPLATE,
                projectileId,
                propertyType,
                HellFireMissileProjectile::createType
        );
    }

    public static ProjectileType<GuidedMissileState> createType(
            MunitionProjectileTemplateSettings<GuidedMissileProperties> template
    ) {
        return ShaolibProjectiles.register(ProjectileType.builder(
                        template.projectileId(),
                        (projectile, level) -> new GuidedMissileState()
                )
                .schema(FuzedShellData.SCHEMA)
                .motionModel(GuidedAerodynamicMotionModels.proportionalNavigation(template.propertyType()))
                .orientationSync(template.orientationSync())
                .behavior(new GuidedMissileBehavior<>(template.propertyType()))
                .serializer(new GuidedMissileSerializer<>())
                .syncIntervalTicks(template.syncIntervalTicks())
                .maxLifetimeTicks(template.maxLifetimeTicks())
                .build()
        );
    }
}
