/*
 * Builds and registers the projectile type for grapeshot pellets. The default template sets the
 * grapeshot_pellet id, the GrapeshotPelletProperties type and the GRAPESHOT damage kind. The
 * template-based createType turns a PelletMunitionTemplateSettings into a ProjectileType. That
 * type has the FuzedShellData schema, a configured motion model, a GrapeshotPelletBehavior
 * carrying the template's damage kind, and GrapeshotPelletSerializer. The builder route lets
 * callers change the id and property type, starting from the default template.
 */
package com.brabefen.shaolib.munitions.projectile.grape;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.GrapeshotPelletProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikeEntityImpact;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.PelletMunitionProjectileTypeBuilder;
import com.brabefen.shaolib.munitions.projectile.template.PelletMunitionTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class GrapeshotPelletProjectile {

    public static final String ID = "grapeshot_pellet";
    /**
     * Used by the no-argument createType and as the starting point of every builder, and the two
     * numbers go to MunitionProjectileTemplateSettings.of as given.
     */
    public static final PelletMunitionTemplateSettings<GrapeshotPelletProperties> DEFAULT_TEMPLATE =
            new PelletMunitionTemplateSettings<>(
                    MunitionProjectileTemplateSettings.of(ShaolibMunitions.id(ID), GrapeshotPelletProperties.TYPE, 10, 100),
                    CbcLikeEntityImpact.DamageKind.GRAPESHOT
            );

    private GrapeshotPelletProjectile() {
    }

    public static ProjectileType<GrapeshotPelletState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

    public static ProjectileType<GrapeshotPelletState> createType(
            ResourceLocation projectileId,
            MunitionPropertyType<GrapeshotPelletProperties> propertyType
    ) {
        // Shortcut for builder followed directly by register, with no further changes.
        return builder(projectileId, propertyType).register();
    }

    public static PelletMunitionProjectileTypeBuilder<GrapeshotPelletProperties, GrapeshotPelletState> builder(
            ResourceLocation projectileId,
            MunitionPropertyType<GrapeshotPelletProperties> propertyType
    ) {
        return new PelletMunitionProjectileTypeBuilder<>(
                DEFAULT_TEMPLATE,
                projectileId,
                propertyType,
                GrapeshotPelletProjectile::createType
        );
    }

    public static ProjectileType<GrapeshotPelletState> createType(
            PelletMunitionTemplateSettings<GrapeshotPelletProperties> template
    ) {
        return ShaolibProjectiles.register(ProjectileType.builder(
                        template.projectile().projectileId(),
                        (projectile, world) -> new GrapeshotPelletState()
                )
                .schema(FuzedShellData.SCHEMA)
                .motionModel(MunitionMotionModels.configured(template.projectile().propertyType()))
                .orientationSync(template.projectile().orientationSync())
                .behavior(new GrapeshotPelletBehavior(template.projectile().propertyType(), template.damageKind()))
                .serializer(new GrapeshotPelletSerializer())
                .syncIntervalTicks(template.projectile().syncIntervalTicks())
                .maxLifetimeTicks(template.projectile().maxLifetimeTicks())
                .build());
    }
}
