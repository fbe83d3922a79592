/*
 * Server behavior for machine gun bullets. Payload detonation works like the autocannon round and
 * fires configured effects at the position. Entity hits go to the shared shell-hit routine, using
 * damage read from the resolved properties and a damage kind fixed when the behavior is built.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.entity.ShaolibEntityHitResult;
import com.brabefen.shaolib.munitions.config.properties.AutocannonProjectileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikeEntityImpact;

import net.minecraft.world.phys.Vec3;

public final class MachineGunBulletBehavior
    extends AbstractAutocannonProjectileBehavior<MachineGunBulletState, AutocannonProjectileProperties> {
    /**
     * Damage kind passed on every entity hit. The default constructor uses machine gun fire.
     */
    private final CbcLikeEntityImpact.DamageKind damageKind;

    public MachineGunBulletBehavior() {
        this(AutocannonProjectileProperties.MACHINE_GUN_TYPE, CbcLikeEntityImpact.DamageKind.MACHINE_GUN_FIRE);
    }

    public MachineGunBulletBehavior(
        MunitionPropertyType<AutocannonProjectileProperties> propertyType,
        CbcLikeEntityImpact.DamageKind damageKind
    ) {
        super(propertyType);
        this.damageKind = damageKind;
    }

    @Override
    protected boolean detonatePayload(
        ProjectileServerContext<MachineGunBulletState> context,
        AutocannonProjectileProperties properties,
        Vec3 position,
        Vec3 detonationVelocity
    ) {
        detonateEffects(context, properties, position);
        return true;
    }

    @Override
    protected boolean applyEntityImpact(
        ProjectileServerContext<MachineGunBulletState> context,
        ShaolibEntityHitResult hit,
        Vec3 velocity
    ) {
        // Properties are resolved again for this context on each hit, so the damage follows the
        // current configuration. Every entity hit returns true.
        CbcLikeEntityImpact.applyShellHit(
            context,
            context.state(),
            hit,
            velocity,
            properties(context).damage(),
            damageKind
        );
        return true;
    }
}
