/*
 * Gives a fin-stabilized bomb an orientation from its velocity when it spawns without one. It
 * detonates through the shared munition effect pipeline only after a cooldown counted from spawn
 * has passed.
 */
package com.brabefen.shaolib.munitions.projectile.bomb;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.FinStabilizedBombProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.effects.CbcMunitionEffectPipeline;
import com.brabefen.shaolib.munitions.projectile.shell.AbstractFuzedShellBehavior;

import net.minecraft.world.phys.Vec3;

public final class FinStabilizedBombBehavior
        extends AbstractFuzedShellBehavior<FinStabilizedBombState, FinStabilizedBombProperties> {
    /**
     * Defaults to the APHE bomb property type.
     */
    public FinStabilizedBombBehavior() {
        this(FinStabilizedBombProperties.APHE_TYPE);
    }

    public FinStabilizedBombBehavior(MunitionPropertyType<FinStabilizedBombProperties> propertyType) {
        super(propertyType);
    }

    @Override
    public void onSpawn(ProjectileServerContext<FinStabilizedBombState> context) {
        // Orientation is set before super.onSpawn so the inherited spawn logic already sees it; an
        // orientation set by the spawner is kept as is.
        if (!context.projectile().hasOrientation()) {
            context.projectile().setOrientation(
                    MunitionProjectileUtil
                            .orientationFromVelocity(context.projectile().velocity())
            );
        }
        super.onSpawn(context);
    }

    @Override
    protected boolean detonatePayload(
            ProjectileServerContext<FinStabilizedBombState> context,
            FinStabilizedBombProperties properties,
            Vec3 position,
            Vec3 detonationVelocity
    ) {
        // Returns false without detonating while the age is at or below the cooldown. With a
        // cooldown of 5, ages 0 to 5 refuse and age 6 detonates.
        if (context.projectile().ageTicks() <= properties.aerodynamics().explosionCooldownTicks()) {
            return false;
        }
        CbcMunitionEffectPipeline.detonateShell(context, properties.effects(), position);
        return true;
    }
}
