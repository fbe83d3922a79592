/*
 * Registers the autocannon projectile type. The no-argument createType uses the default template.
 * The two-argument form and builder go through a type builder that calls back into
 * createType(template). That method wires a fresh AutocannonProjectileState per projectile, the
 * fuzed-shell schema and serializer, a motion model configured from the property type, and an
 * AutocannonProjectileBehavior.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.AutocannonProjectileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTypeBuilder;

import net.minecraft.resources.ResourceLocation;

public final class AutocannonProjectile {
    /**
     * Id path that the default template's id is made from.
     */
    public static final String ID = "ap_autocannon";

    /**
     * Default template pairing that id with the AP autocannon property type.
     */
    public static final MunitionProjectileTemplateSettings<AutocannonProjectileProperties> DEFAULT_TEMPLATE =
        MunitionProjectileTemplateSettings.of(
            ShaolibMunitions.id(ID),
            AutocannonProjectileProperties.AP_TYPE,
            10,
            180
        );

    /**
     * Private constructor; only the static factories are meant for use.
     */
    private AutocannonProjectile() {
    }

    public static ProjectileType<AutocannonProjectileState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

    public static ProjectileType<AutocannonProjectileState> createType(
        ResourceLocation projectileId,
        MunitionPropertyType<AutocannonProjectileProperties> propertyType
    ) {
        return builder(projectileId, propertyType).register();
    }

    public static MunitionProjectileTypeBuilder<AutocannonProjectileProperties, AutocannonProjectileState> builder(
        ResourceLocation projectileId,
        MunitionPropertyType<AutocannonProjectileProperties> propertyType
    ) {
        return new MunitionProjectileTypeBuilder<>(
            DEFAULT_TEMPLATE,
            projectileId,
            propertyType,
            AutocannonProjectile::createType
        );
    }

    /**
     * The motion model and the behavior each get the property type directly rather than a shared
     * resolver, and the schema is always FuzedShellData.SCHEMA here.
     */
    public static ProjectileType<AutocannonProjectileState> createType(
        MunitionProjectileTemplateSettings<AutocannonProjectileProperties> template
    ) {
        return ShaolibProjectiles.register(ProjectileType.builder(
                template.projectileId(),
                (projectile, level) -> new AutocannonProjectileState()
            )
            .schema(FuzedShellData.SCHEMA)
            .motionModel(MunitionMotionModels.configured(template.propertyType()))
            .orientationSync(template.orientationSync())
            .behavior(new AutocannonProjectileBehavior(template.propertyType()))
            .serializer(new FuzedShellSerializer<>())
            .syncIntervalTicks(template.syncIntervalTicks())
            .maxLifetimeTicks(template.maxLifetimeTicks())
            .build());
    }
}
