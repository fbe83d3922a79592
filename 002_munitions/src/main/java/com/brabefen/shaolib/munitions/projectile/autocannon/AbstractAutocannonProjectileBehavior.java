/*
 * Shared base for autocannon-style shell behaviors, adding a detonation helper on top of the
 * fuzed-shell base. Subclasses call detonateEffects from their payload detonation, and it sends
 * the configured effects to the common effect pipeline at the given position.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.AutocannonMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.effects.CbcMunitionEffectPipeline;
import com.brabefen.shaolib.munitions.projectile.shell.AbstractFuzedShellBehavior;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

import net.minecraft.world.phys.Vec3;

public abstract class AbstractAutocannonProjectileBehavior<S extends FuzedShellState, P extends AutocannonMunitionProperties>
    extends AbstractFuzedShellBehavior<S, P> {

    protected AbstractAutocannonProjectileBehavior(MunitionPropertyType<P> propertyType) {
        super(propertyType);
    }

    /**
     * Effects come from the properties argument, so the caller decides which resolved properties
     * apply.
     */
    protected void detonateEffects(ProjectileServerContext<S> context, P properties, Vec3 position) {
        CbcMunitionEffectPipeline.detonateShell(context, properties.effects(), position);
    }
}
