/*
 * Server behavior for smoke shells. Fuze handling comes from the fuzed shell base class, and only
 * the payload step is supplied here, forwarding to whichever emitter the projectile's own state
 * currently holds.
 */
package com.brabefen.shaolib.munitions.projectile.smoke;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.shaolib.munitions.projectile.shell.AbstractFuzedShellBehavior;

import net.minecraft.world.phys.Vec3;

public final class SmokeShellBehavior extends AbstractFuzedShellBehavior<SmokeShellState, SmokeShellProperties> {
    public SmokeShellBehavior() {
        this(SmokeShellProperties.TYPE);
    }

    public SmokeShellBehavior(MunitionPropertyType<SmokeShellProperties> propertyType) {
        super(propertyType);
    }

    @Override
    protected boolean detonatePayload(
            ProjectileServerContext<SmokeShellState> context,
            SmokeShellProperties properties,
            Vec3 position,
            Vec3 detonationVelocity
    ) {
        // Because the emitter is read from per-projectile state, one shell can use a replacement
        // emitter without a new behavior class; its boolean result is passed through unchanged.
        return context.state().smokePayloadEmitter().emit(context, properties, position, detonationVelocity);
    }
}
