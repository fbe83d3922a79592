/*
 * Registers the simple hellfire missile projectile type, which is command guided rather than self
 * guided. DEFAULT_TEMPLATE supplies the id, the SIMPLE_HELLFIRE property type, movement-based
 * orientation sync and two tick counts. createType(template) combines a fresh GuidedMissileState
 * per projectile, the FuzedShellData schema, a predictive pursuit motion model,
 * GuidedMissileBehavior and GuidedMissileSerializer, then registers the result through
 * ShaolibProjectiles. Apart from the property type and the motion model, the assembly matches the
 * hellfire missile's.
 */
package com.brabefen.shaolib.munitions.projectile.guided;

import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.motion.CommandGuidedMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTypeBuilder;

import net.minecraft.resources.ResourceLocation;

public final class SimpleHellFireMissileProjectile {
    public static final String ID = "simple_hellfire_missile";
    /**
     * Also serves as the base template that builder() passes on.
     */
    public static final MunitionProjectileTemplateSettings<CommandGuidedMissileProperties> DEFAULT_TEMPLATE =
            new MunitionProjectileTemplateSettings<>(
                    ShaolibMunitions.id(ID),
                    CommandGuidedMissileProperties.SIMPLE_HELLFIRE_TYPE,
                    ProjectileOrientationSync.MOVEMENT,
                    5,
                    240
            );

    /**
     * The class only holds static factories.
     */
    private SimpleHellFireMissileProjectile() {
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
            MunitionPropertyType<CommandGuidedMissileProperties> propertyType
    ) {
        return builder(projectileId, propertyType).register();
    }

    public static MunitionProjectileTypeBuilder<CommandGuidedMissileProperties, GuidedMissileState> builder(
            ResourceLocation projectileId,
            MunitionPropertyType<CommandGuidedMissileProperties> propertyType
    ) {
        // Passes createType(template) as the callback, so a customized registration goes through
        // the same assembly as the default one.
        return new MunitionProjectileTypeBuilder<>(
                DEFAULT_TEMPLATE,
                projectileId,
                propertyType,
                SimpleHellFireMissileProjectile::createType
        );
    }

    public static ProjectileType<GuidedMissileState> createType(
            MunitionProjectileTemplateSettings<CommandGuidedMissileProperties> template
    ) {
        return ShaolibProjectiles.register(ProjectileType.builder(
                        template.projectileId(),
                        (projectile, level) -> new GuidedMissileState()
                )
                .schema(FuzedShellData.SCHEMA)
                .motionModel(CommandGuidedMotionModels.predictivePursuit(template.propertyType()))
                .orientationSync(template.orientationSync())
                .behavior(new GuidedMissileBehavior<>(template.propertyType()))
                .serializer(new GuidedMissileSerializer<>())
                .syncIntervalTicks(template.syncIntervalTicks())
                .maxLifetimeTicks(template.maxLifetimeTicks())
                .build()
        );
    }
}
