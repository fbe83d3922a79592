/*
 * Assembles and registers the projectile type for a command-guided missile driven by
 * CommandGuidedMissileProperties. The no-argument createType registers the default template
 * directly. The id and property-type overload goes through a MunitionProjectileTypeBuilder seeded
 * with that template and with createType(template) as its factory. The template overload does the
 * real assembly: it sets fuzed-shell data, ray-line command-guidance motion, and the shared
 * guided-missile behavior and serializer, then hands the built type to
 * ShaolibProjectiles.register.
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

public final class SimpleTauMissileProjectile {

    public static final String ID = "simple_tau_missile";

    /**
     * Default settings: the id comes from ShaolibMunitions.id(ID), the property type is
     * SIMPLE_TAU_TYPE, and the orientation sync follows movement. The two trailing integers supply
     * the template's tick settings.
     */
    public static final MunitionProjectileTemplateSettings<CommandGuidedMissileProperties> DEFAULT_TEMPLATE =
        new MunitionProjectileTemplateSettings<>(
            ShaolibMunitions.id(ID),
            CommandGuidedMissileProperties.SIMPLE_TAU_TYPE,
            ProjectileOrientationSync.MOVEMENT,
            5,
            240
        );

    private SimpleTauMissileProjectile() {
    }

    public static ProjectileType<GuidedMissileState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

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
        // The builder gets the defaults, the overriding id and property type, and
        // createType(template) as its factory, so custom variants are assembled by the same method
        // as the default.
        return new MunitionProjectileTypeBuilder<>(DEFAULT_TEMPLATE, projectileId, propertyType, SimpleTauMissileProjectile::createType);
    }

    public static ProjectileType<GuidedMissileState> createType(MunitionProjectileTemplateSettings<CommandGuidedMissileProperties> template) {
        return ShaolibProjectiles.register(
            ProjectileType.builder(template.projectileId(), (projectile, level) -> new GuidedMissileState())
                .schema(FuzedShellData.SCHEMA)
                .motionModel(CommandGuidedMotionModels.rayLineControl(template.propertyType()))
                .orientationSync(template.orientationSync())
                .behavior(new GuidedMissileBehavior<>(template.propertyType()))
                .serializer(new GuidedMissileSerializer<>())
                .syncIntervalTicks(template.syncIntervalTicks())
                .maxLifetimeTicks(template.maxLifetimeTicks())
                .build()
        );
    }
}
