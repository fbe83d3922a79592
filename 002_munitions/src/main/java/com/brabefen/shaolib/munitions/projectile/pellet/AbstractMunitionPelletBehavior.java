/*
 * Runs the server-side flight of a pellet projectile and holds it in place after it hits
 * something. Each tick of flight moves the projectile by one tick of motion, adds the distance to
 * the pellet state, and puts it back at its start point. It then sweeps the segment through
 * MunitionImpactSweep, which calls applyImpactOutcome for block impacts and applyEntityImpact for
 * entity hits. Once the STATE key on the projectile is terminal, ticks only count down from the
 * stored hit age and then discard the projectile. Subclasses give the damage kind and may override
 * the entity hit options.
 */
package com.brabefen.shaolib.munitions.projectile.pellet;

import com.brabefen.shaolib.api.projectile.ProjectileBehavior;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.entity.ProjectileEntityHitOptions;
import com.brabefen.shaolib.api.projectile.entity.ShaolibEntityHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.munitions.config.properties.CbcLikeMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikeEntityImpact;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactKinematics;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactOutcome;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactSweep;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public abstract class AbstractMunitionPelletBehavior<S extends MunitionPelletState, P extends CbcLikeMunitionProperties>
    implements ProjectileBehavior<S> {

    /**
     * Supplies the properties for each call to properties(context), so they are resolved again
     * every time they are needed rather than cached.
     */
    private final MunitionPropertyResolver<P> propertyResolver;

    protected AbstractMunitionPelletBehavior(MunitionPropertyType<P> propertyType) {
        this(MunitionPropertyResolver.configured(propertyType));
    }

    protected AbstractMunitionPelletBehavior(MunitionPropertyResolver<P> propertyResolver) {
        this.propertyResolver = Objects.requireNonNull(propertyResolver, "propertyResolver");
    }

    @Override
    public void tickServer(ProjectileServerContext<S> context) {
        ProjectileInstance projectile = context.projectile();
        int state = projectile.get(FuzedShellData.STATE);
        // A terminal pellet does no motion or sweeping; it only waits out its linger time.
        if (FuzedShellData.isTerminalState(state)) {
            tickHit(context);
            return;
        }

        P properties = properties(context);
        S pelletState = context.state();
        pelletState.initializeDurabilityMass(properties.ballistics().durabilityMass());

        Vec3 start = projectile.position();
        Vec3 velocity = projectile.velocity();
        // The trail velocity is stored before integration, so it is the velocity the pellet had on
        // entering this tick.
        projectile.set(FuzedShellData.TRAIL_VELOCITY, velocity);

        context.steps().integrateMotion(1.0d);

        Vec3 end = projectile.position();
        Vec3 sweepVelocity = projectile.velocity();
        // Distance is the straight line from start to end, counted before any impact; for example,
        // start (0,0,0) and end (3,4,0) add 5.
        pelletState.addTravelled(start.distanceTo(end));
        // The projectile goes back to the start point, but keeps the velocity it has after
        // integration, before the sweep runs, so the sweep and its callbacks begin from the
        // pre-move position.
        projectile.setPosition(start);
        projectile.setVelocity(sweepVelocity);
        MunitionImpactSweep.Result sweep = MunitionImpactSweep.sweep(
            context,
            start,
            end,
            sweepVelocity,
            properties,
            loadPolicy(projectile),
            entityHitOptions(context),
            (ignoredContext, ignoredStart, ignoredEnd) -> false,
            this::applyImpactOutcome,
            this::applyEntityImpact
        );
        // If the sweep stopped, the range check below is skipped for this tick.
        if (sweep.stopped()) {
            return;
        }

        // Range is checked after the sweep; with maxDistance 64, a pellet at 63.5 that travels 1
        // more reaches 64.5 and is discarded.
        if (pelletState.travelled() >= properties.runtime().maxDistance()) {
            context.runtime().discard("pellet_range");
        }
    }

    /**
     * The result goes back to the sweep: true for UNCERTAIN and PENETRATE, false for BOUNCE and
     * every other kind.
     */
    protected boolean applyImpactOutcome(
        ProjectileServerContext<S> context,
        MunitionImpactOutcome outcome
    ) {
        if (outcome.kinematics() == MunitionImpactKinematics.UNCERTAIN) {
            skipUncertainImpact(context, outcome);
            return true;
        }

        if (outcome.kinematics() == MunitionImpactKinematics.BOUNCE) {
            applyFlightOutcome(
                context,
                outcome,
                FuzedShellData.STATE_RICOCHET,
                FuzedShellData.COLOR_RICOCHET
            );
            context.state().incrementRicochets();
            return false;
        }

        if (outcome.kinematics() == MunitionImpactKinematics.PENETRATE) {
            applyFlightOutcome(
                context,
                outcome,
                FuzedShellData.STATE_PENETRATED,
                FuzedShellData.COLOR_PENETRATED
            );
            context.state().incrementPenetrations();
            return true;
        }

        // Any other kinematics ends the flight at the block hit.
        hitAndLinger(context, outcome.hit());
        return false;
    }

    protected boolean applyEntityImpact(
        ProjectileServerContext<S> context,
        ShaolibEntityHitResult hit,
        Vec3 rayVelocity
    ) {
        // Burst damage uses the resolved damage properties and the subclass's damage kind, and
        // then the pellet freezes at the entity.
        CbcLikeEntityImpact.applyBurstHit(context, hit, properties(context).damage(), damageKind());
        hitEntityAndLinger(context, hit);
        return false;
    }

    /**
     * An overridable hook; by default it uses the shell hit options.
     */
    protected ProjectileEntityHitOptions entityHitOptions(ProjectileServerContext<S> context) {
        return CbcLikeEntityImpact.shellHitOptions();
    }

    private void tickHit(ProjectileServerContext<S> context) {
        S state = context.state();
        // A hit age of -1 means no time has been recorded yet, so the first terminal tick only
        // stamps it. The pellet is then discarded once terminalTtlTicks have passed; for example,
        // a hit at age 100 with a TTL of 20 is discarded at age 120.
        if (state.hitAge() < 0) {
            state.setHitAge(context.projectile().ageTicks());
            return;
        }
        if (context.projectile().ageTicks() - state.hitAge()
            >= properties(context).runtime().terminalTtlTicks()) {
            context.runtime().discard("pellet_hit");
        }
    }

    private void skipUncertainImpact(
        ProjectileServerContext<S> context,
        MunitionImpactOutcome outcome
    ) {
        ProjectileInstance projectile = context.projectile();
        Vec3 direction = MunitionProjectileUtil.safeDirection(
            projectile.velocity(),
            MunitionProjectileUtil.FORWARD
        );
        // The pellet is moved 0.05 blocks past the hit point along its direction of travel, with
        // FORWARD as the fallback direction; velocity and state are left unchanged.
        projectile.setPosition(outcome.hit().worldLocation().add(direction.scale(0.05d)));
        projectile.set(FuzedShellData.TRAIL_VELOCITY, projectile.velocity());
        context.runtime().requestMotionSync();
    }

    private void applyFlightOutcome(
        ProjectileServerContext<S> context,
        MunitionImpactOutcome outcome,
        int projectileState,
        int color
    ) {
        ProjectileInstance projectile = context.projectile();
        projectile.setPosition(outcome.nextPosition());
        projectile.setVelocity(outcome.nextVelocity());
        projectile.set(FuzedShellData.STATE, projectileState);
        projectile.set(FuzedShellData.COLOR, color);
        projectile.set(FuzedShellData.TRAIL_VELOCITY, outcome.nextVelocity());
        context.runtime().requestMotionSync();
    }

    private void hitAndLinger(
        ProjectileServerContext<S> context,
        ShaolibBlockHitResult hit
    ) {
        ProjectileInstance projectile = context.projectile();
        // Block hits typed UNCERTAIN get the uncertain state and colour; all other hits get the
        // normal hit state and colour.
        boolean uncertain = hit.shaolibType() == ShaolibHitResultType.UNCERTAIN;
        projectile.setPosition(hit.getLocation());
        projectile.setVelocity(Vec3.ZERO);
        projectile.set(
            FuzedShellData.STATE,
            uncertain ? FuzedShellData.STATE_UNCERTAIN : FuzedShellData.STATE_HIT
        );
        projectile.set(
            FuzedShellData.COLOR,
            uncertain
                ? FuzedShellData.COLOR_UNCERTAIN
                : FuzedShellData.COLOR_HIT
        );
        projectile.set(FuzedShellData.TRAIL_VELOCITY, Vec3.ZERO);
        // Stamping the hit age here starts tickHit's countdown from this tick.
        context.state().setHitAge(projectile.ageTicks());
        context.runtime().requestMotionSync();
    }

    private void hitEntityAndLinger(
        ProjectileServerContext<S> context,
        ShaolibEntityHitResult hit
    ) {
        ProjectileInstance projectile = context.projectile();
        projectile.setPosition(hit.worldLocation());
        projectile.setVelocity(Vec3.ZERO);
        projectile.set(FuzedShellData.STATE, FuzedShellData.STATE_HIT);
        projectile.set(FuzedShellData.COLOR, FuzedShellData.COLOR_HIT);
        projectile.set(FuzedShellData.TRAIL_VELOCITY, Vec3.ZERO);
        context.state().setHitAge(projectile.ageTicks());
        context.runtime().requestMotionSync();
    }

    /**
     * The policy is stored as an enum ordinal; a value that is negative or not less than the
     * number of constants falls back to IF_ALREADY_LOADED.
     */
    private static ProjectileChunkLoadPolicy loadPolicy(ProjectileInstance projectile) {
        int ordinal = projectile.get(FuzedShellData.LOAD_POLICY);
        ProjectileChunkLoadPolicy[] values = ProjectileChunkLoadPolicy.values();
        return ordinal >= 0 && ordinal < values.length
            ? values[ordinal]
            : ProjectileChunkLoadPolicy.IF_ALREADY_LOADED;
    }

    protected abstract CbcLikeEntityImpact.DamageKind damageKind();

    protected P properties(ProjectileServerContext<S> context) {
        return this.propertyResolver.resolve(context.projectile());
    }
}
