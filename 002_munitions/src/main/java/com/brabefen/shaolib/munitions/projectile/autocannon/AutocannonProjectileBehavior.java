/*
 * Server behavior for the plain autocannon round. Whenever the fuzed-shell base asks for payload
 * detonation, it fires the configured effects at the given position through the shared helper and
 * reports success.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.AutocannonProjectileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;

import net.minecraft.world.phys.Vec3;

public final class AutocannonProjectileBehavior
    extends AbstractAutocannonProjectileBehavior<AutocannonProjectileState, AutocannonProjectileProperties> {

    /**
     * Binds the AP autocannon property type when none is given.
     */
    public AutocannonProjectileBehavior() {
        this(AutocannonProjectileProperties.AP_TYPE);
    }

    public AutocannonProjectileBehavior(MunitionPropertyType<AutocannonProjectileProperties> propertyType) {
        super(propertyType);
    }

    @Override
    protected boolean detonatePayload(
        ProjectileServerContext<AutocannonProjectileState> context,
        AutocannonProjectileProperties properties,
        Vec3 position,
        Vec3 detonationVelocity
    ) {
        // The velocity is unused; only the position reaches the effects, and the result is always
        // true.
        detonateEffects(context, properties, position);
        return true;
    }
}
