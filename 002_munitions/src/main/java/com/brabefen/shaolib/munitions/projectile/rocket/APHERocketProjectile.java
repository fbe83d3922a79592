/*
 * Registers the APHE rocket projectile type in the shared projectile registry. A default template
 * fixes the id, the property type, movement-based orientation sync and two tick settings. The
 * builder path starts from that template, lets callers swap the id and property type, and hands
 * the result back to createType(template). That method wires the fuzed-shell schema and
 * serializer, a configured rocket motion model and APHERocketBehavior, with both the motion model
 * and the behavior built from the same property type.
 */
package com.brabefen.shaolib.munitions.projectile.rocket;

import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.APHERocketProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.motion.RocketMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTypeBuilder;

import net.minecraft.resources.ResourceLocation;

public final class APHERocketProjectile {

    public static final String ID = "aphe_rocket";
    /**
     * Besides id, property type and sync mode, this template carries the values later read through
     * syncIntervalTicks() and maxLifetimeTicks().
     */
    public static final MunitionProjectileTemplateSettings<APHERocketProperties> DEFAULT_TEMPLATE =
            new MunitionProjectileTemplateSettings<>(
                    ShaolibMunitions.id(ID),
                    APHERocketProperties.TYPE,
                    ProjectileOrientationSync.MOVEMENT,
                    10,
                    360
            );

    /**
     * Static holder only, so it cannot be instantiated.
     */
    private APHERocketProjectile() {
    }

    public static ProjectileType<APHERocketState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

    public static ProjectileType<APHERocketState> createType(
            ResourceLocation projectileId,
            MunitionPropertyType<APHERocketProperties> propertyType
    ) {
        // Shortcut for builder(...).register() with no further changes made to the builder.
        return builder(projectileId, propertyType).register();
    }

    public static MunitionProjectileTypeBuilder<APHERocketProperties, APHERocketState> builder(
            ResourceLocation projectileId,
            MunitionPropertyType<APHERocketProperties> propertyType
    ) {
        // Passes createType(template) as the factory the builder uses to register whatever
        // template it assembles.
        return new MunitionProjectileTypeBuilder<>(
                DEFAULT_TEMPLATE,
                projectileId,
                propertyType,
                APHERocketProjectile::createType
        );
    }

    public static ProjectileType<APHERocketState> createType(
            MunitionProjectileTemplateSettings<APHERocketProperties> template
    ) {
        // The state factory ignores projectile and level and gives each instance a fresh
        // APHERocketState. The motion model and the behavior both take template.propertyType(), so
        // thrust and fuzing read the same configured properties.
        return ShaolibProjectiles.register(ProjectileType.builder(
                        template.projectileId(),
                        (projectile, level) -> new APHERocketState()
                )
                .schema(FuzedShellData.SCHEMA)
                .motionModel(RocketMotionModels.configured(template.propertyType()))
                .orientationSync(template.orientationSync())
                .behavior(new APHERocketBehavior(template.propertyType()))
                .serializer(new FuzedShellSerializer<>())
                .syncIntervalTicks(template.syncIntervalTicks())
                .maxLifetimeTicks(template.maxLifetimeTicks())
                .build());
    }
}
