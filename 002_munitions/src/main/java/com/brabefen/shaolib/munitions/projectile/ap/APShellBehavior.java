/*
 * Server-side block-impact and detonation handling for the armor-piercing shell, built on the
 * shared fuzed-shell base. shouldStopOnShatter returns true for every outcome, so on each
 * shattering impact the base is asked to stop the shell. stop then works in a fixed order: the
 * impact fuze goes first, then an embed attempt, and otherwise the shell is left lingering in the
 * block as either armed or grounded. detonatePayload hands the configured effects to the shared
 * effect pipeline.
 */
package com.brabefen.shaolib.munitions.projectile.ap;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.fuze.FuzeResult;
import com.brabefen.shaolib.munitions.fuze.MunitionFuzes;
import com.brabefen.shaolib.munitions.projectile.effects.CbcMunitionEffectPipeline;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactOutcome;
import com.brabefen.shaolib.munitions.projectile.shell.AbstractFuzedShellBehavior;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

import net.minecraft.world.phys.Vec3;

public final class APShellBehavior extends AbstractFuzedShellBehavior<APShellState, APShellProperties> {
    public APShellBehavior() {
        this(APShellProperties.TYPE);
    }

    public APShellBehavior(MunitionPropertyType<APShellProperties> propertyType) {
        super(propertyType);
    }

    public APShellBehavior(MunitionPropertyResolver<APShellProperties> propertyResolver) {
        super(propertyResolver);
    }

    /**
     * Answers yes whatever the outcome, so a shattering hit is always routed to stop.
     */
    @Override
    protected boolean shouldStopOnShatter(ProjectileServerContext<APShellState> context, MunitionImpactOutcome outcome) {
        return true;
    }

    @Override
    protected void stop(ProjectileServerContext<APShellState> context, MunitionImpactOutcome outcome) {
        ShaolibBlockHitResult hit = outcome.hit();
        // The detonation point is worked out from the hit before the fuze runs, because
        // applyFuzeResult needs it if the fuze fires now.
        Vec3 detonationPosition = blockImpactDetonationPosition(hit);
        FuzeResult fuzeResult = MunitionFuzes.onImpact(context, hit, outcome);
        // A true result means the fuze consumed the impact, so the embed and linger paths are
        // skipped entirely.
        if (applyFuzeResult(context, fuzeResult, detonationPosition)) {
            return;
        }
        // A successful embed stamps the terminal age with the current tick age and returns before
        // either linger branch.
        if (tryEmbed(context, hit)) {
            context.state().setTerminalAge(context.projectile().ageTicks());
            return;
        }
        // Only a shell allowed to linger stays armed, and only then is the detonation offset
        // remembered. Otherwise it lingers grounded with no offset stored.
        if (MunitionFuzes.canLingerInGround(context)) {
            rememberBlockImpactDetonationOffset(context, hit);
            hitAndLinger(context, hit, FuzedShellData.STATE_ARMED, FuzedShellData.COLOR_ARMED);
        } else {
            hitAndLinger(context, hit, FuzedShellData.STATE_GROUNDED, FuzedShellData.COLOR_GROUNDED);
        }
        // Both linger branches end by recording the terminal age, the same as the embed path does.
        context.state().setTerminalAge(context.projectile().ageTicks());
    }

    @Override
    protected boolean detonatePayload(
        ProjectileServerContext<APShellState> context,
        APShellProperties properties,
        Vec3 position,
        Vec3 detonationVelocity
    ) {
        // The detonation velocity is ignored; effects depend only on the position. The method
        // reports true after every call.
        CbcMunitionEffectPipeline.detonateShell(context, properties.effects(), position);
        return true;
    }
}
