package com.brabefen.shaolib.munitions.projectile.dual_cannon;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.CbcLikeMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonIncendiaryShellProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.projectile.effects.CbcMunitionEffectPipeline;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactKinematics;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactOutcome;
import com.brabefen.shaolib.munitions.projectile.shell.AbstractFuzedShellBehavior;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * Server behaviour of the dual-cannon shells. Armour-piercing kinds stop when they shatter, as the
 * AP shell does; the HE kinds fly on through a shatter, as the HE shell does. Every kind detonates
 * its configured effects, and the incendiary kind then starts fires through IncendiaryEffectService.
 */
public final class DualCannonShellBehavior<P extends CbcLikeMunitionProperties & DualCannonMunitionProperties>
        extends AbstractFuzedShellBehavior<DualCannonShellState, P> {
    private final Kind kind;
    private final DualCannonHitCallback hitCallback;

    public DualCannonShellBehavior(MunitionPropertyResolver<P> propertyResolver, Kind kind) {
        this(propertyResolver, kind, DualCannonHitCallback.NOOP);
    }

    /**
     * hitCallback hears every certain block impact before the shell reacts to it.
     */
    public DualCannonShellBehavior(MunitionPropertyResolver<P> propertyResolver, Kind kind, DualCannonHitCallback hitCallback) {
        super(propertyResolver);
        this.kind = Objects.requireNonNull(kind, "kind");
        this.hitCallback = Objects.requireNonNull(hitCallback, "hitCallback");
    }

    @Override
    protected boolean applyImpactOutcome(ProjectileServerContext<DualCannonShellState> context, MunitionImpactOutcome outcome) {
        if (outcome.kinematics() != MunitionImpactKinematics.UNCERTAIN) {
            this.hitCallback.onHit(context, outcome);
        }
        return super.applyImpactOutcome(context, outcome);
    }

    @Override
    protected boolean shouldStopOnShatter(ProjectileServerContext<DualCannonShellState> context, MunitionImpactOutcome outcome) {
        return this.kind.armorPiercing;
    }

    @Override
    protected boolean detonatePayload(
            ProjectileServerContext<DualCannonShellState> context,
            P properties,
            Vec3 position,
            Vec3 detonationVelocity
    ) {
        CbcMunitionEffectPipeline.detonateShell(context, properties.effects(), position);
        if (this.kind == Kind.INCENDIARY && properties instanceof DualCannonIncendiaryShellProperties incendiary) {
            IncendiaryEffectService.Holder.get().ignite(context.level(), position, incendiary.fireChance(), incendiary.fireRange());
        }
        return true;
    }

    /**
     * The shell kinds. armorPiercing kinds stop on a shatter.
     */
    public enum Kind {
        AP_SHOT(true),
        HE(false),
        ANTIAIR_HE(false),
        APHE(true),
        APBC(true),
        SAP(true),
        INCENDIARY(false);

        private final boolean armorPiercing;

        Kind(boolean armorPiercing) {
            this.armorPiercing = armorPiercing;
        }
    }
}
