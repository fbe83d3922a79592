/*
 * Registers the machine gun bullet type from a pellet template, which pairs ordinary projectile
 * settings with a damage kind. The default template uses the machine-gun property type and
 * machine-gun-fire damage. The builder route passes this template and this class's createType as a
 * callback to a pellet type builder. Registration wires a new MachineGunBulletState per
 * projectile, the fuzed-shell schema, a motion model configured from the property type, a behavior
 * carrying the template's damage kind, and the bullet serializer.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.AutocannonProjectileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikeEntityImpact;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.PelletMunitionProjectileTypeBuilder;
import com.brabefen.shaolib.munitions.projectile.template.PelletMunitionTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class MachineGunBulletProjectile {
    /**
     * Id path that the default template's id is made from.
     */
    public static final String ID = "machine_gun_bullet";

    /**
     * Wraps plain projectile settings together with the damage kind that the behavior is built
     * with.
     */
    public static final PelletMunitionTemplateSettings<AutocannonProjectileProperties> DEFAULT_TEMPLATE =
        new PelletMunitionTemplateSettings<>(
            MunitionProjectileTemplateSettings.of(
                ShaolibMunitions.id(ID),
                AutocannonProjectileProperties.MACHINE_GUN_TYPE,
                10,
                120
            ),
            CbcLikeEntityImpact.DamageKind.MACHINE_GUN_FIRE
        );

    /**
     * Private constructor; only the static factories are meant for use.
     */
    private MachineGunBulletProjectile() {
    }

    public static ProjectileType<MachineGunBulletState> createType() {
        return createType(DEFAULT_TEMPLATE);
    }

    public static ProjectileType<MachineGunBulletState> createType(
        ResourceLocation projectileId,
        MunitionPropertyType<AutocannonProjectileProperties> propertyType
    ) {
        return builder(projectileId, propertyType).register();
    }

    /**
     * Returns the pellet builder variant, because this type's template is a pellet template rather
     * than a plain one.
     */
    public static PelletMunitionProjectileTypeBuilder<AutocannonProjectileProperties, MachineGunBulletState> builder(
        ResourceLocation projectileId,
        MunitionPropertyType<AutocannonProjectileProperties> propertyType
    ) {
        return new PelletMunitionProjectileTypeBuilder<>(
            DEFAULT_TEMPLATE,
            projectileId,
            propertyType,
            MachineGunBulletProjectile::createType
        );
    }

    /**
     * Every setting except the damage kind is read through template.projectile(); the damage kind
     * reaches only the behavior. The serializer is MachineGunBulletSerializer rather than a
     * generic FuzedShellSerializer.
     */
    public static ProjectileType<MachineGunBulletState> createType(
        PelletMunitionTemplateSettings<AutocannonProjectileProperties> template
    ) {
        return ShaolibProjectiles.register(ProjectileType.builder(
                template.projectile().projectileId(),
                (projectile, level) -> new MachineGunBulletState()
            )
            .schema(FuzedShellData.SCHEMA)
            .motionModel(MunitionMotionModels.configured(template.projectile().propertyType()))
            .orientationSync(template.projectile().orientationSync())
            .behavior(new MachineGunBulletBehavior(
                template.projectile().propertyType(),
                template.damageKind()
            ))
            .serializer(new MachineGunBulletSerializer())
            .syncIntervalTicks(template.projectile().syncIntervalTicks())
            .maxLifetimeTicks(template.projectile().maxLifetimeTicks())
            .build());
    }
}
