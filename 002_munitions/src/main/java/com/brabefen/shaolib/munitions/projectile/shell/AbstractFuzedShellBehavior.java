/*
 * Runs a fuzed shell's server-side life as a state machine keyed on the synced STATE value. Flying
 * shells integrate one step, rewind, and sweep that path for block and entity hits, while
 * embedded, armed and terminal shells each have their own tick. Every fuze hook result goes
 * through applyFuzeResult, which passes, detonates through the subclass's detonatePayload, or
 * discards the projectile. Block outcomes come back through applyImpactOutcome, and stop chooses
 * between detonating, embedding and lingering depending on whether a fuze is present and whether
 * it may linger in the ground.
 */
package com.brabefen.shaolib.munitions.projectile.shell;

import com.brabefen.shaolib.api.projectile.ProjectileBehavior;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.entity.ProjectileEntityHitOptions;
import com.brabefen.shaolib.api.projectile.entity.ShaolibEntityHitResult;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.munitions.config.properties.CbcLikeMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.fuze.FuzeResult;
import com.brabefen.shaolib.munitions.fuze.MunitionFuzes;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.SourceBodyMarkedProjectileState;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikeEntityImpact;
import com.brabefen.shaolib.munitions.projectile.impact.DurabilityMassMunitionState;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactKinematics;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactOutcome;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactPipeline;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactSweep;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactUtil;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.phys.Vec3;

/**
 * Subclasses supply only detonatePayload and may override the protected hooks; the state type
 * carries durability mass, travel distance, detonation velocity, impact offset and terminal age
 * shared by all the methods here.
 */
public abstract class AbstractFuzedShellBehavior<
        S extends FuzedShellState,
        P extends CbcLikeMunitionProperties>
        implements ProjectileBehavior<S> {
    /**
     * Consulted on every properties call, so properties are resolved from the projectile each time
     * rather than stored.
     */
    private final MunitionPropertyResolver<P> propertyResolver;

    protected AbstractFuzedShellBehavior(MunitionPropertyType<P> propertyType) {
        this(MunitionPropertyResolver.configured(propertyType));
    }

    protected AbstractFuzedShellBehavior(MunitionPropertyResolver<P> propertyResolver) {
        this.propertyResolver = Objects.requireNonNull(propertyResolver, "propertyResolver");
    }

    @Override
    public void onSpawn(ProjectileServerContext<S> context) {
        // The detonation velocity is seeded with the launch velocity so a fuze acting before the
        // first tick still has a velocity; the fuze is installed only after the state it may read
        // is set up.
        context.state().initializeDurabilityMass(properties(context).ballistics().durabilityMass());
        context.state().setDetonationVelocity(context.projectile().velocity());
        MunitionFuzes.onInstalled(context);
    }

    @Override
    public void tickServer(ProjectileServerContext<S> context) {
        var projectile = context.projectile();
        // Order matters: the embedded check comes first and also fires on the projectile's own
        // embedded flag, even if STATE says otherwise.
        int state = projectile.get(FuzedShellData.STATE);
        if (state == FuzedShellData.STATE_EMBEDDED || projectile.isEmbedded()) {
            tickEmbedded(context);
            return;
        }
        if (state == FuzedShellData.STATE_ARMED) {
            tickArmed(context);
            return;
        }
        // Only GROUNDED, DETONATED, HIT and UNCERTAIN are terminal; FLYING, RELEASED, PENETRATED
        // and RICOCHET fall through to normal flight below.
        if (FuzedShellData.isTerminalState(state)) {
            tickTerminal(context, properties(context).runtime());
            return;
        }

        P properties = properties(context);
        // Refreshed before the fuze tick so a detonation this tick uses the current velocity.
        context.state().setDetonationVelocity(projectile.velocity());
        FuzeResult fuzeResult = MunitionFuzes.serverTick(context);
        // The fuze is checked at the pre-move position; if it detonates or discards, no motion
        // happens this tick.
        if (applyFuzeResult(context, fuzeResult, projectile.position())) {
            return;
        }

        // Integrate once to find the end point, then rewind so the sweep resolves impacts along the path.
        Vec3 start = projectile.position();
        Vec3 velocity = projectile.velocity();
        // The trail shows the velocity the shell had entering this step, not the integrated one.
        projectile.set(FuzedShellData.TRAIL_VELOCITY, velocity);
        context.steps().integrateMotion(1.0D);
        Vec3 end = projectile.position();
        Vec3 sweepVelocity = projectile.velocity();
        // Adds the full straight-line step even if the sweep later stops short, e.g. start (0,0,0)
        // and end (3,4,0) add 5.
        context.state().addTravelled(start.distanceTo(end));
        // Position goes back to the start but the post-integration velocity is kept, so the sweep
        // moves the shell along the path itself.
        projectile.setPosition(start);
        projectile.setVelocity(sweepVelocity);
        // The clip callback runs the fuze's clip hook and falls back to clipStart as the
        // detonation point when the fuze gives none.
        MunitionImpactSweep.Result sweep = MunitionImpactSweep.sweep(context, start, end, sweepVelocity, properties,
                loadPolicy(projectile),
                entityHitOptions(context),
                (sweepContext, clipStart, clipEnd) -> applyFuzeResult(sweepContext, MunitionFuzes.onClip(sweepContext, clipStart, clipEnd), clipStart),
                this::applyImpactOutcome,
                this::applyEntityImpact,
                raycastBroadPhaseOptions(context),
                raycastNarrowPhaseOptions(context));
        // A stopped sweep skips the distance check for this tick.
        if (sweep.stopped()) {
            return;
        }
        // Uses >=, so reaching maxDistance exactly discards the shell.
        if (context.state().travelled() >= properties.runtime().maxDistance()) {
            context.runtime().discard("max_distance");
        }
    }

    /**
     * Checks run in a fixed order: uncertain, then shatter (only if the hook allows it), bounce,
     * penetrate, and anything else stops. Returns true for uncertain hits and penetrations and
     * false when the shell stops or ricochets.
     */
    protected boolean applyImpactOutcome(ProjectileServerContext<S> context, MunitionImpactOutcome outcome) {
        if (outcome.kinematics() == MunitionImpactKinematics.UNCERTAIN) {
            // The shell is nudged past the hit with its velocity unchanged, so no state or counter
            // changes.
            skipUncertainImpact(context, outcome);
            return true;
        }

        if (outcome.shatter() && shouldStopOnShatter(context, outcome)) {
            stop(context, outcome);
            return false;
        }

        if (outcome.kinematics() == MunitionImpactKinematics.BOUNCE) {
            applyFlightOutcome(context, outcome, FuzedShellData.STATE_RICOCHET, FuzedShellData.COLOR_RICOCHET);
            context.state().incrementRicochets();
            return false;
        }

        if (outcome.kinematics() == MunitionImpactKinematics.PENETRATE) {
            applyFlightOutcome(context, outcome, FuzedShellData.STATE_PENETRATED, FuzedShellData.COLOR_PENETRATED);
            context.state().incrementPenetrations();
            return true;
        }

        // Any kinematics not handled above ends flight at the hit.
        stop(context, outcome);
        return false;
    }

    /**
     * Override point for entity hit options; by default every shell uses the shared shell options.
     */
    protected ProjectileEntityHitOptions entityHitOptions(ProjectileServerContext<S> context) {
        return CbcLikeEntityImpact.shellHitOptions();
    }

    protected boolean applyEntityImpact(
            ProjectileServerContext<S> context,
            ShaolibEntityHitResult hit,
            Vec3 velocity
    ) {
        // Damage is applied before the fuze is consulted, so it lands even when the fuze then
        // detonates. Returns false once the fuze has detonated or discarded the shell, true
        // otherwise.
        CbcLikeEntityImpact.applyShellHit(context, context.state(), hit, velocity, properties(context).damage());
        FuzeResult fuzeResult = MunitionFuzes.onEntityImpact(context, hit);
        return !applyFuzeResult(context, fuzeResult, hit.worldLocation());
    }

    /**
     * Moves 0.05 blocks past the hit along the velocity direction, using FORWARD when the velocity
     * gives none, e.g. a hit at (10,64,0) moving along +x leaves the shell at (10.05,64,0).
     */
    protected void skipUncertainImpact(ProjectileServerContext<S> context, MunitionImpactOutcome outcome) {
        var projectile = context.projectile();
        Vec3 direction = MunitionProjectileUtil.safeDirection(projectile.velocity(), MunitionProjectileUtil.FORWARD);
        projectile.setPosition(outcome.hit().worldLocation().add(direction.scale(0.05)));
        projectile.set(FuzedShellData.TRAIL_VELOCITY, projectile.velocity());
        context.runtime().requestMotionSync();
    }

    /**
     * Defaults to false, so a shatter alone never stops the shell and the kinematics decide.
     */
    protected boolean shouldStopOnShatter(ProjectileServerContext<S> context, MunitionImpactOutcome outcome) {
        return false;
    }

    /**
     * The fuze gets first say. Without a fuze the shell embeds or lingers as HIT; with a fuze that
     * may not linger it detonates, falling back to embed or HIT if the payload declines; otherwise
     * it embeds or lingers ARMED. Each non-detonating branch records the terminal age.
     */
    protected void stop(ProjectileServerContext<S> context, MunitionImpactOutcome outcome) {
        ShaolibBlockHitResult hit = outcome.hit();
        Vec3 detonationPosition = blockImpactDetonationPosition(hit);
        FuzeResult fuzeResult = MunitionFuzes.onImpact(context, hit, outcome);
        if (applyFuzeResult(context, fuzeResult, detonationPosition)) {
            return;
        }
        if (!context.state().hasFuze()) {
            if (tryEmbed(context, hit)) {
                context.state().setTerminalAge(context.projectile().ageTicks());
                return;
            }
            hitAndLinger(context, hit, FuzedShellData.STATE_HIT, FuzedShellData.COLOR_HIT);
            context.state().setTerminalAge(context.projectile().ageTicks());
            return;
        }
        if (!MunitionFuzes.canLingerInGround(context)) {
            // detonate returns false when the payload declines, which drops to the embed fallback.
            if (detonate(context, detonationPosition)) {
                return;
            }
            if (tryEmbed(context, hit)) {
                context.state().setTerminalAge(context.projectile().ageTicks());
                return;
            }
            hitAndLinger(context, hit, FuzedShellData.STATE_HIT, FuzedShellData.COLOR_HIT);
            context.state().setTerminalAge(context.projectile().ageTicks());
            return;
        }
        if (tryEmbed(context, hit)) {
            context.state().setTerminalAge(context.projectile().ageTicks());
            return;
        }
        // The surface offset is stored so later armed-tick detonations happen at the impact
        // surface rather than the resting point.
        rememberBlockImpactDetonationOffset(context, hit);
        hitAndLinger(context, hit, FuzedShellData.STATE_ARMED, FuzedShellData.COLOR_ARMED);
        context.state().setTerminalAge(context.projectile().ageTicks());
    }

    /**
     * Position, velocity, trail and detonation velocity are all taken from the outcome, keeping
     * later fuze detonations in step with the new flight path.
     */
    protected void applyFlightOutcome(
            ProjectileServerContext<S> context,
            MunitionImpactOutcome outcome,
            int projectileState,
            int color
    ) {
        var projectile = context.projectile();
        projectile.setPosition(outcome.nextPosition());
        projectile.setVelocity(outcome.nextVelocity());
        projectile.set(FuzedShellData.STATE, projectileState);
        projectile.set(FuzedShellData.COLOR, color);
        projectile.set(FuzedShellData.TRAIL_VELOCITY, outcome.nextVelocity());
        context.state().setDetonationVelocity(outcome.nextVelocity());
        context.runtime().requestMotionSync();
    }

    protected boolean tryEmbed(ProjectileServerContext<S> context, ShaolibBlockHitResult hit) {
        // Embeds using the last recorded flight velocity; on failure nothing is changed, leaving
        // the caller to choose another outcome.
        if (!MunitionProjectileUtil.embedAtHit(context, hit, context.state().detonationVelocity())) {
            return false;
        }
        rememberBlockImpactDetonationOffset(context, hit);
        var projectile = context.projectile();
        projectile.set(FuzedShellData.STATE, FuzedShellData.STATE_EMBEDDED);
        projectile.set(FuzedShellData.COLOR, FuzedShellData.COLOR_EMBEDDED);
        // A zero trail velocity stops the trail from moving while lodged.
        projectile.set(FuzedShellData.TRAIL_VELOCITY, Vec3.ZERO);
        return true;
    }

    /**
     * Releases the shell when embedded motion can no longer be computed or its anchor block is now
     * loaded air; otherwise runs the fuze's embedded hook at the remembered surface point.
     */
    protected void tickEmbedded(ProjectileServerContext<S> context) {
        var projectile = context.projectile();
        Optional<MunitionProjectileUtil.EmbeddedMotion> motion = MunitionProjectileUtil.updateEmbeddedMotion(context);
        if (motion.isEmpty()) {
            release(context, projectile.position(), projectile.velocity());
            return;
        }

        MunitionProjectileUtil.EmbeddedMotion embeddedMotion = motion.orElseThrow();
        Vec3 position = embeddedMotion.position();
        Vec3 velocity = embeddedMotion.velocity();
        projectile.set(FuzedShellData.TRAIL_VELOCITY, velocity);
        if (MunitionProjectileUtil.embeddedAnchorIsLoadedAir(context)) {
            release(context, position, velocity);
            return;
        }
        // The boolean is ignored because detonation or discard has already happened inside
        // applyFuzeResult.
        applyFuzeResult(context, MunitionFuzes.onEmbeddedTick(context), context.state().impactDetonationPosition(position));
    }

    /**
     * ARMED is neither flying nor terminal, so the fuze is polled every tick; while it passes,
     * velocity is pinned to zero and re-synced.
     */
    protected void tickArmed(ProjectileServerContext<S> context) {
        var projectile = context.projectile();
        Vec3 detonationPosition = context.state().impactDetonationPosition(projectile.position());
        FuzeResult fuzeResult = MunitionFuzes.serverTick(context);
        if (applyFuzeResult(context, fuzeResult, detonationPosition)) {
            return;
        }
        projectile.setVelocity(Vec3.ZERO);
        context.runtime().requestMotionSync();
    }

    protected void release(ProjectileServerContext<S> context, Vec3 position, Vec3 velocity) {
        var projectile = context.projectile();
        MunitionProjectileUtil.releaseEmbedded(context, position, velocity);
        // RELEASED counts as a flying state, so the next tickServer call resumes normal flight.
        projectile.set(FuzedShellData.STATE, FuzedShellData.STATE_RELEASED);
        projectile.set(FuzedShellData.COLOR, FuzedShellData.COLOR_RELEASED);
        projectile.set(FuzedShellData.TRAIL_VELOCITY, velocity);
        context.state().setDetonationVelocity(velocity);
        // Cleared so a later detonation uses the actual position, not the old embed offset.
        context.state().clearImpactDetonationOffset();
    }

    protected void tickTerminal(ProjectileServerContext<S> context, MunitionPropertyComponents.RuntimeProperties runtime) {
        // A negative terminal age means none was recorded; this first terminal tick only records
        // it and starts the countdown.
        if (context.state().terminalAge() < 0) {
            context.state().setTerminalAge(context.projectile().ageTicks());
            return;
        }
        int ttl = context.projectile().get(FuzedShellData.STATE).equals(FuzedShellData.STATE_DETONATED)
                ? runtime.detonationTtlTicks()
                : runtime.terminalTtlTicks();
        // E.g. terminal age 100, age 140 and a TTL of 40 give 40 >= 40, so the shell is discarded.
        int age = context.projectile().ageTicks() - context.state().terminalAge();
        if (age >= ttl) {
            context.runtime().discard("terminal_ttl");
        }
    }

    /**
     * Returns true when the fuze consumed the shell (detonated or discarded) and false when it
     * passed or the payload declined. A fuze-supplied detonation position overrides the caller's
     * fallback.
     */
    protected boolean applyFuzeResult(
            ProjectileServerContext<S> context,
            FuzeResult result,
            Vec3 detonationPosition
    ) {
        return switch (result.action()) {
            case PASS -> false;
            case DETONATE -> detonate(context, result.detonationPosition().orElse(detonationPosition));
            case DISCARD -> {
                context.runtime().discard(result.discardReason());
                yield true;
            }
        };
    }

    protected boolean detonate(ProjectileServerContext<S> context, Vec3 position) {
        var projectile = context.projectile();
        P properties = properties(context);
        Vec3 detonationVelocity = context.state().detonationVelocity();
        // The payload runs first; if it declines, the shell's position, velocity and state are
        // left untouched.
        if (!detonatePayload(context, properties, position, detonationVelocity)) {
            return false;
        }
        projectile.setPosition(position);
        projectile.setVelocity(Vec3.ZERO);
        projectile.set(FuzedShellData.STATE, FuzedShellData.STATE_DETONATED);
        projectile.set(FuzedShellData.COLOR, FuzedShellData.COLOR_DETONATED);
        projectile.set(FuzedShellData.TRAIL_VELOCITY, Vec3.ZERO);
        context.state().setTerminalAge(projectile.ageTicks());
        // The shell is discarded in the same tick it detonates, after its final position and state
        // are set.
        context.runtime().discard("detonated");
        return true;
    }

    /**
     * Override point; by default the point is derived from the hit surface.
     */
    protected Vec3 blockImpactDetonationPosition(ShaolibBlockHitResult hit) {
        return MunitionImpactUtil.surfaceDetonationPosition(hit);
    }

    protected void rememberBlockImpactDetonationOffset(ProjectileServerContext<S> context, ShaolibBlockHitResult hit) {
        context.state().setImpactDetonationOffset(MunitionImpactUtil.surfaceDetonationOffset(hit));
    }

    protected void hitAndLinger(ProjectileServerContext<S> context, ShaolibBlockHitResult hit, int state, int color) {
        var projectile = context.projectile();
        // Rests at the raw hit location, which may differ from the surface detonation point.
        projectile.setPosition(hit.getLocation());
        projectile.setVelocity(Vec3.ZERO);
        projectile.set(FuzedShellData.STATE, state);
        projectile.set(FuzedShellData.COLOR, color);
        projectile.set(FuzedShellData.TRAIL_VELOCITY, Vec3.ZERO);
        context.runtime().requestMotionSync();
    }

    protected RaycastOptions raycastBroadPhaseOptions(ProjectileServerContext<S> context) {
        return withSourceBodiesIgnored(MunitionImpactPipeline.DEFAULT_BROAD_PHASE, context.state());
    }

    protected RaycastOptions raycastNarrowPhaseOptions(ProjectileServerContext<S> context) {
        return withSourceBodiesIgnored(MunitionImpactPipeline.DEFAULT_NARROW_PHASE, context.state());
    }

    private static RaycastOptions withSourceBodiesIgnored(
            RaycastOptions options,
            SourceBodyMarkedProjectileState state
    ) {
        // Ignoring is added only when source bodies were marked; otherwise the default options are
        // returned as they are.
        return state.sourceBodies().isEmpty()
                ? options
                : MunitionImpactPipeline.withIgnoringBodies(options, state.sourceBodies());
    }

    /**
     * Return true only when the detonation actually happened; false makes stop fall back to
     * embedding or lingering and makes applyFuzeResult report the shell as not consumed.
     */
    protected abstract boolean detonatePayload(
            ProjectileServerContext<S> context,
            P properties,
            Vec3 position,
            Vec3 velocity
    );

    protected P properties(ProjectileServerContext<S> context) {
        return propertyResolver.resolve(context.projectile());
    }

    private static ProjectileChunkLoadPolicy loadPolicy(ProjectileInstance projectile) {
        int ordinal = projectile.get(FuzedShellData.LOAD_POLICY);
        ProjectileChunkLoadPolicy[] values = ProjectileChunkLoadPolicy.values();
        // The policy is stored as an enum ordinal; a value out of range, such as -1, falls back to
        // IF_ALREADY_LOADED.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ProjectileChunkLoadPolicy.IF_ALREADY_LOADED;
    }

}
