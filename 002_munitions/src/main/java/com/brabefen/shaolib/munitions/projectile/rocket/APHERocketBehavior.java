/*
 * Server-side behavior for the APHE rocket, layered on the fuzed shell base. On spawn it derives
 * an orientation from velocity when none is set, then defers to the base. When the base asks for a
 * payload detonation, it refuses until the rocket is older than the configured explosion cooldown;
 * otherwise it runs the shell effect pipeline at the given position.
 */
package com.brabefen.shaolib.munitions.projectile.rocket;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.APHERocketProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.effects.CbcMunitionEffectPipeline;
import com.brabefen.shaolib.munitions.projectile.shell.AbstractFuzedShellBehavior;

import net.minecraft.world.phys.Vec3;

public final class APHERocketBehavior extends AbstractFuzedShellBehavior<APHERocketState, APHERocketProperties> {

    public APHERocketBehavior() {
        this(APHERocketProperties.TYPE);
    }

    public APHERocketBehavior(MunitionPropertyType<APHERocketProperties> propertyType) {
        super(propertyType);
    }

    @Override
    public void onSpawn(ProjectileServerContext<APHERocketState> context) {
        // Only fills a missing orientation, so one set before spawn is kept; it runs before
        // super.onSpawn so the orientation already exists during the base spawn logic.
        if (!context.projectile().hasOrientation()) {
            context.projectile().setOrientation(MunitionProjectileUtil.orientationFromVelocity(context.projectile().velocity()));
        }
        super.onSpawn(context);
    }

    @Override
    protected boolean detonatePayload(
            ProjectileServerContext<APHERocketState> context,
            APHERocketProperties properties,
            Vec3 position,
            Vec3 detonationVelocity
    ) {
        // The check uses <=, so with a cooldown of 5 ticks a detonation at age 5 is refused and
        // one at age 6 proceeds; returning false reports that no detonation happened.
        if (context.projectile().ageTicks() <= properties.rocket().explosionCooldownTicks()) {
            return false;
        }
        CbcMunitionEffectPipeline.detonateShell(context, properties.effects(), position);
        return true;
    }
}
