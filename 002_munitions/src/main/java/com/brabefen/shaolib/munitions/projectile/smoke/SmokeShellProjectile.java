/*
 * Defines and registers the smoke shell projectile type. Both the no-argument createType and the
 * builder start from DEFAULT_TEMPLATE. The id-and-property-type overload builds and then registers
 * at once. createType(template) is where the type is actually assembled: fuzed shell schema and
 * serializer, a configured motion model, a smoke shell behavior and a fresh SmokeShellState for
 * each projectile, all passed to ShaolibProjectiles.register.
 */
package com.brabefen.shaolib.munitions.projectile.smoke;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTypeBuilder;

import net.minecraft.resources.ResourceLocation;

public final class SmokeShellProjectile {
    public static final String ID = "smoke_shell";

    /**
     * Used directly by the no-argument createType and as the starting point for every builder; its
     * id is namespaced through ShaolibMunitions.id.
     */
    public static final MunitionProjectileTemplateSettings<SmokeShellProperties> DEFAULT_TEMPLATE = MunitionProjectileTemplateSettings.of(
            ShaolibMunitions.id(ID),
            SmokeShellProperties.TYPE,
            10,
            360
    );

    private SmokeShellProjectile() {
    }

    public static ProjectileType<SmokeShellState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

    public static ProjectileType<SmokeShellState> createType(
            ResourceLocation projectileId,
            MunitionPropertyType<SmokeShellProperties> propertyType
    ) {
        // Registers at once; call builder directly to work with the builder before registering.
        return builder(projectileId, propertyType).register();
    }

    public static MunitionProjectileTypeBuilder<SmokeShellProperties, SmokeShellState> builder(
            ResourceLocation projectileId,
            MunitionPropertyType<SmokeShellProperties> propertyType
    ) {
        // Seeds the builder with DEFAULT_TEMPLATE plus the given id and property type, and hands
        // it this class's createType as its factory.
        return new MunitionProjectileTypeBuilder<>(
                DEFAULT_TEMPLATE,
                projectileId,
                propertyType,
                SmokeShellProjectile::createType
        );
    }

    public static ProjectileType<SmokeShellState> createType(MunitionProjectileTemplateSettings<SmokeShellProperties> template) {
        // The state factory ignores its projectile and level arguments and gives each projectile
        // its own SmokeShellState, so emitter overrides never leak between shells. The behavior
        // and motion model share the template's property type.
        return ShaolibProjectiles.register(ProjectileType.builder(template.projectileId(), (projectile, level) -> new SmokeShellState())
                .schema(FuzedShellData.SCHEMA)
                .motionModel(MunitionMotionModels.configured(template.propertyType()))
                .orientationSync(template.orientationSync())
                .behavior(new SmokeShellBehavior(template.propertyType()))
                .serializer(new FuzedShellSerializer<>())
                .syncIntervalTicks(template.syncIntervalTicks())
                .maxLifetimeTicks(template.maxLifetimeTicks())
                .build());
    }
}
