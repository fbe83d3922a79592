/*
 * Server behavior for high-explosive shells. It inherits fuzing from AbstractFuzedShellBehavior
 * and supplies only the payload step, which passes the configured effects to the shared munition
 * effect pipeline at the detonation point.
 */
package com.brabefen.shaolib.munitions.projectile.he;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.HEShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.effects.CbcMunitionEffectPipeline;
import com.brabefen.shaolib.munitions.projectile.shell.AbstractFuzedShellBehavior;

import net.minecraft.world.phys.Vec3;

public final class HEShellBehavior extends AbstractFuzedShellBehavior<HEShellState, HEShellProperties> {

    public HEShellBehavior() {
        // With no argument, the behavior is bound to the standard HEShellProperties.TYPE.
        this(HEShellProperties.TYPE);
    }

    public HEShellBehavior(MunitionPropertyType<HEShellProperties> propertyType) {
        super(propertyType);
    }

    @Override
    protected boolean detonatePayload(
        ProjectileServerContext<HEShellState> context,
        HEShellProperties properties,
        Vec3 position,
        Vec3 detonationVelocity
    ) {
        // Only the position and configured effects reach the pipeline, and true is returned
        // whatever the pipeline does.
        CbcMunitionEffectPipeline.detonateShell(context, properties.effects(), position);
        return true;
    }
}
