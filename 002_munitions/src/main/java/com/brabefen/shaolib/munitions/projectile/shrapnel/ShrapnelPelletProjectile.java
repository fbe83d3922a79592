/*
 * Builds and registers the projectile type for shrapnel pellets. A pellet template pairs the
 * projectile settings (id, property type and two integer settings) with a damage kind.
 * createType(template) turns it into a registered ProjectileType, taking the motion model,
 * orientation sync, behavior, sync interval and lifetime from the template. The builder path
 * starts from DEFAULT_TEMPLATE with a caller's id and property type, and hands that same
 * createType to PelletMunitionProjectileTypeBuilder.
 */
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelPelletProperties;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikeEntityImpact;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.PelletMunitionProjectileTypeBuilder;
import com.brabefen.shaolib.munitions.projectile.template.PelletMunitionTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class ShrapnelPelletProjectile {
    public static final String ID = "shrapnel_pellet";
    /**
     * Base settings for the no-argument createType and for every builder made here.
     */
    public static final PelletMunitionTemplateSettings<ShrapnelPelletProperties> DEFAULT_TEMPLATE =
        new PelletMunitionTemplateSettings<>(
            MunitionProjectileTemplateSettings.of(
            ShaolibMunitions.id(ID),
            ShrapnelPelletProperties.TYPE,
            10,
            100
            ),
            CbcLikeEntityImpact.DamageKind.SHRAPNEL
        );

    /**
     * Static-only holder; never instantiated.
     */
    private ShrapnelPelletProjectile() {
    }

    public static ProjectileType<ShrapnelPelletState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

    public static ProjectileType<ShrapnelPelletState> createType(
        ResourceLocation projectileId,
        MunitionPropertyType<ShrapnelPelletProperties> propertyType
    ) {
        // Same as calling builder with these arguments and then register.
        return builder(projectileId, propertyType).register();
    }

    public static PelletMunitionProjectileTypeBuilder<ShrapnelPelletProperties, ShrapnelPelletState> builder(
        ResourceLocation projectileId,
        MunitionPropertyType<ShrapnelPelletProperties> propertyType
    ) {
        // The method reference resolves to the template-taking createType, the only overload whose
        // signature fits the builder's callback.
        return new PelletMunitionProjectileTypeBuilder<>(
            DEFAULT_TEMPLATE,
            projectileId,
            propertyType,
            ShrapnelPelletProjectile::createType
        );
    }

    public static ProjectileType<ShrapnelPelletState> createType(
        PelletMunitionTemplateSettings<ShrapnelPelletProperties> template
    ) {
        // Each call registers a new type; the state factory ignores the projectile and level and
        // returns an empty ShrapnelPelletState.
        return ShaolibProjectiles.register(ProjectileType.<ShrapnelPelletState>builder(
                template.projectile().projectileId(),
                (projectile, level) -> new ShrapnelPelletState()
            )
            .schema(FuzedShellData.SCHEMA)
            .motionModel(MunitionMotionModels.configured(template.projectile().propertyType()))
            .orientationSync(template.projectile().orientationSync())
            .behavior(new ShrapnelPelletBehavior(template.projectile().propertyType(), template.damageKind()))
            .serializer(new ShrapnelPelletSerializer())
            .syncIntervalTicks(template.projectile().syncIntervalTicks())
            .maxLifetimeTicks(template.projectile().maxLifetimeTicks())
            .build());
    }
}
