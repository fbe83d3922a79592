/*
 * Defines and registers the fin-stabilized bomb projectile types, with an APHE default and an HE
 * default. The two default templates differ only in id and property type, and both sync
 * orientation from movement. The template-taking createType combines the fuzed-shell schema and
 * serializer with an aerodynamic motion model and a FinStabilizedBombBehavior, both configured
 * from the template's property type. Builders let callers start from either default template with
 * their own id and property type.
 */
package com.brabefen.shaolib.munitions.projectile.bomb;

import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.FinStabilizedBombProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.motion.AerodynamicMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTypeBuilder;

import net.minecraft.resources.ResourceLocation;

public final class FinStabilizedBombProjectile {
    public static final String APHE_ID = "aphe_bomb";
    public static final String HE_ID = "he_bomb";

    /**
     * APHE default; it is also the base for builder and createType calls that don't name a
     * template.
     */
    public static final MunitionProjectileTemplateSettings<FinStabilizedBombProperties> DEFAULT_APHE_TEMPLATE =
            new MunitionProjectileTemplateSettings<>(
                    ShaolibMunitions.id(APHE_ID),
                    FinStabilizedBombProperties.APHE_TYPE,
                    ProjectileOrientationSync.MOVEMENT,
                    10,
                    240
            );
    /**
     * HE default, identical to the APHE one apart from id and property type.
     */
    public static final MunitionProjectileTemplateSettings<FinStabilizedBombProperties> DEFAULT_HE_TEMPLATE =
            new MunitionProjectileTemplateSettings<>(
                    ShaolibMunitions.id(HE_ID),
                    FinStabilizedBombProperties.HE_TYPE,
                    ProjectileOrientationSync.MOVEMENT,
                    10,
                    240
            );

    /**
     * Only static factories live here, so the class is never instantiated.
     */
    private FinStabilizedBombProjectile() {
    }

    /**
     * Registers the stock APHE bomb; createHeType does the same for the HE bomb.
     */
    public static ProjectileType<FinStabilizedBombState> createApheType() {
        return createType(DEFAULT_APHE_TEMPLATE);
    }

    public static ProjectileType<FinStabilizedBombState> createHeType() {
        return createType(DEFAULT_HE_TEMPLATE);
    }

    /**
     * Custom bombs registered this way start from the APHE template's defaults.
     */
    public static ProjectileType<FinStabilizedBombState> createType(
            ResourceLocation projectileId,
            MunitionPropertyType<FinStabilizedBombProperties> propertyType
    ) {
        return builder(projectileId, propertyType).register();
    }

    public static MunitionProjectileTypeBuilder<FinStabilizedBombProperties, FinStabilizedBombState> builder(
            ResourceLocation projectileId,
            MunitionPropertyType<FinStabilizedBombProperties> propertyType
    ) {
        return builder(DEFAULT_APHE_TEMPLATE, projectileId, propertyType);
    }

    /**
     * Lets a caller choose either default template, such as DEFAULT_HE_TEMPLATE, as the base for a
     * new id and property type. The builder receives this class's createType as its factory.
     */
    public static MunitionProjectileTypeBuilder<FinStabilizedBombProperties, FinStabilizedBombState> builder(
            MunitionProjectileTemplateSettings<FinStabilizedBombProperties> defaults,
            ResourceLocation projectileId,
            MunitionPropertyType<FinStabilizedBombProperties> propertyType
    ) {
        return new MunitionProjectileTypeBuilder<>(
                defaults,
                projectileId,
                propertyType,
                FinStabilizedBombProjectile::createType
        );
    }

    public static ProjectileType<FinStabilizedBombState> createType(
            MunitionProjectileTemplateSettings<FinStabilizedBombProperties> template
    ) {
        // Unlike the flak shell, motion uses the aerodynamic model. Each spawned bomb gets a fresh
        // FinStabilizedBombState, and sync interval and lifetime come straight from the template.
        return ShaolibProjectiles.register(ProjectileType.builder(
                        template.projectileId(),
                        (projectile, level) -> new FinStabilizedBombState()
                )
                .schema(FuzedShellData.SCHEMA)
                .motionModel(AerodynamicMotionModels.configured(template.propertyType()))
                .orientationSync(template.orientationSync())
                .behavior(new FinStabilizedBombBehavior(template.propertyType()))
                .serializer(new FuzedShellSerializer<>())
                .syncIntervalTicks(template.syncIntervalTicks())
                .maxLifetimeTicks(template.maxLifetimeTicks())
                .build());
    }
}
