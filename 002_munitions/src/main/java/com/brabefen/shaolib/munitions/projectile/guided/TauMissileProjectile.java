/*
 * Assembles and registers the projectile type for a guided missile driven by
 * GuidedMissileProperties. It uses aerodynamic ray-line guidance for motion rather than the
 * command-guided model. The no-argument createType registers the default template. The id and
 * property-type overload goes through a MunitionProjectileTypeBuilder that calls back into
 * createType(template). That overload builds the type with fuzed-shell data, the shared
 * guided-missile behavior and serializer, and the template's tick settings, then registers it
 * through ShaolibProjectiles.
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

public final class TauMissileProjectile {

    public static final String ID = "tau_missile";

    /**
     * Default settings: the id comes from ShaolibMunitions.id(ID), the property type is TAU_TYPE,
     * and the orientation sync follows movement. The two integers are the template's tick settings
     * and match those of the command-guided variant.
     */
    public static final MunitionProjectileTemplateSettings<GuidedMissileProperties> DEFAULT_TEMPLATE =
        new MunitionProjectileTemplateSettings<>(
            ShaolibMunitions.id(ID),
            GuidedMissileProperties.TAU_TYPE,
            ProjectileOrientationSync.MOVEMENT,
            5,
            240
        );

    private TauMissileProjectile() {
    }

    public static ProjectileType<GuidedMissileState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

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
        // Passing createType(template) as the factory lets builder-made variants share the exact
        // assembly used for the default type.
        return new MunitionProjectileTypeBuilder<>(DEFAULT_TEMPLATE, projectileId, propertyType, TauMissileProjectile::createType);
    }

    public static ProjectileType<GuidedMissileState> createType(MunitionProjectileTemplateSettings<GuidedMissileProperties> template) {
        return ShaolibProjectiles.register(
            ProjectileType.builder(template.projectileId(), (projectile, level) -> new GuidedMissileState())
                .schema(FuzedShellData.SCHEMA)
                .motionModel(GuidedAerodynamicMotionModels.rayLineControl(template.propertyType()))
                .orientationSync(template.orientationSync())
                .behavior(new GuidedMissileBehavior<>(template.propertyType()))
                .serializer(new GuidedMissileSerializer<>())
                .syncIntervalTicks(template.syncIntervalTicks())
                .maxLifetimeTicks(template.maxLifetimeTicks())
                .build()
        );
    }
}
