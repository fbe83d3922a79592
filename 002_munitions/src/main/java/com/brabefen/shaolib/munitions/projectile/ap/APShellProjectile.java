/*
 * Static factory that registers the armor-piercing shell projectile type. Every createType
 * overload funnels into the three-argument version and fills in defaults on the way: first the
 * default template, then a resolver configured from the template's property type, then the
 * fuzed-shell data schema. The motion model and the behavior receive the same resolver object, so
 * both read properties through one source. The builder route instead hands the default template,
 * an id, a property type and this class's createType method reference to a type builder whose
 * register call yields the type.
 */
package com.brabefen.shaolib.munitions.projectile.ap;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTypeBuilder;

import net.minecraft.resources.ResourceLocation;

public final class APShellProjectile {
    /**
     * Default template for the "ap_shell" id and the AP property type. The no-argument createType
     * uses it, and every builder starts from it.
     */
    public static final MunitionProjectileTemplateSettings<APShellProperties> DEFAULT_TEMPLATE = MunitionProjectileTemplateSettings.of(
        ShaolibMunitions.id("ap_shell"),
        APShellProperties.TYPE,
        10,
        360
    );

    /**
     * The private constructor keeps this a holder of static factories only.
     */
    private APShellProjectile() {
    }

    public static ProjectileType<APShellState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

    /**
     * Goes through builder and calls register at once, with no further builder changes in between.
     */
    public static ProjectileType<APShellState> createType(
        ResourceLocation projectileId,
        MunitionPropertyType<APShellProperties> propertyType
    ) {
        return builder(projectileId, propertyType).register();
    }

    public static MunitionProjectileTypeBuilder<APShellProperties, APShellState> builder(
        ResourceLocation projectileId,
        MunitionPropertyType<APShellProperties> propertyType
    ) {
        return new MunitionProjectileTypeBuilder<>(
            DEFAULT_TEMPLATE,
            projectileId,
            propertyType,
            APShellProjectile::createType
        );
    }

    /**
     * Each call builds a new configured resolver from the template's property type rather than
     * reusing one.
     */
    public static ProjectileType<APShellState> createType(
        MunitionProjectileTemplateSettings<APShellProperties> template
    ) {
        return createType(template, MunitionPropertyResolver.configured(template.propertyType()));
    }

    public static ProjectileType<APShellState> createType(
        MunitionProjectileTemplateSettings<APShellProperties> template,
        MunitionPropertyResolver<APShellProperties> propertyResolver
    ) {
        return createType(template, FuzedShellData.SCHEMA, propertyResolver);
    }

    /**
     * Each registration makes one behavior and one serializer object. The lambda creates a fresh
     * APShellState for each projectile.
     */
    public static ProjectileType<APShellState> createType(
        MunitionProjectileTemplateSettings<APShellProperties> template,
        ProjectileDataSchema schema,
        MunitionPropertyResolver<APShellProperties> propertyResolver
    ) {
        return ShaolibProjectiles.register(ProjectileType.builder(
                template.projectileId(),
                (projectile, level) -> new APShellState()
            )
            .schema(schema)
            .motionModel(MunitionMotionModels.configured(propertyResolver))
            .orientationSync(template.orientationSync())
            .behavior(new APShellBehavior(propertyResolver))
            .serializer(new FuzedShellSerializer<>())
            .syncIntervalTicks(template.syncIntervalTicks())
            .maxLifetimeTicks(template.maxLifetimeTicks())
            .build());
    }
}
