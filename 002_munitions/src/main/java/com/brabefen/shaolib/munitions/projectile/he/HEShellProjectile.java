/*
 * Assembles and registers the high-explosive shell projectile type. The no-argument createType
 * registers the default template. The id and property-type overload builds through a
 * MunitionProjectileTypeBuilder that calls back into createType(template). That overload combines
 * fuzed-shell data, property-configured motion, HEShellBehavior and FuzedShellSerializer with the
 * template's orientation and tick settings, then registers the result.
 */
package com.brabefen.shaolib.munitions.projectile.he;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.HEShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTypeBuilder;

import net.minecraft.resources.ResourceLocation;

public final class HEShellProjectile {

    public static final String ID = "he_shell";

    /**
     * The template uses the of factory, which takes no orientation-sync argument. Whatever
     * orientation sync it fills in is what createType later reads from template.orientationSync().
     * The two integers are the template's tick settings.
     */
    public static final MunitionProjectileTemplateSettings<HEShellProperties> DEFAULT_TEMPLATE =
        MunitionProjectileTemplateSettings.of(
            ShaolibMunitions.id(ID),
            HEShellProperties.TYPE,
            10,
            360
        );

    private HEShellProjectile() {
    }

    public static ProjectileType<HEShellState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

    public static ProjectileType<HEShellState> createType(
        ResourceLocation projectileId,
        MunitionPropertyType<HEShellProperties> propertyType
    ) {
        return builder(projectileId, propertyType).register();
    }

    public static MunitionProjectileTypeBuilder<HEShellProperties, HEShellState> builder(
        ResourceLocation projectileId,
        MunitionPropertyType<HEShellProperties> propertyType
    ) {
        // Giving the builder createType(template) as its factory keeps custom HE variants on the
        // same assembly path as the default.
        return new MunitionProjectileTypeBuilder<>(DEFAULT_TEMPLATE, projectileId, propertyType, HEShellProjectile::createType);
    }

    public static ProjectileType<HEShellState> createType(MunitionProjectileTemplateSettings<HEShellProperties> template) {
        return ShaolibProjectiles.register(
            ProjectileType.builder(template.projectileId(), (projectile, level) -> new HEShellState())
                .schema(FuzedShellData.SCHEMA)
                .motionModel(MunitionMotionModels.configured(template.propertyType()))
                .orientationSync(template.orientationSync())
                .behavior(new HEShellBehavior(template.propertyType()))
                .serializer(new FuzedShellSerializer<>())
                .syncIntervalTicks(template.syncIntervalTicks())
                .maxLifetimeTicks(template.maxLifetimeTicks())
                .build()
        );
    }
}
