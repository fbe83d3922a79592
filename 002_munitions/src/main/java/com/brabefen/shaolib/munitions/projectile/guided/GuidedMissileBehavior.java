/*
 * Server-side behavior for guided missiles, layered on the fuzed shell logic. On spawn it fills in
 * a missing orientation and a default target direction. Each server tick it first copies the
 * guidance fields of GuidedMissileState into synced FuzedShellData fields, then handles manual
 * detonation requests, and only if none fired runs the inherited shell tick. Payload detonation,
 * through the overridden detonatePayload, and manual detonation both wait until the projectile's
 * age exceeds guidedExplosionCooldownTicks.
 */
package com.brabefen.shaolib.munitions.projectile.guided;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.GuidedMissileMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.effects.CbcMunitionEffectPipeline;
import com.brabefen.shaolib.munitions.projectile.shell.AbstractFuzedShellBehavior;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class GuidedMissileBehavior<P extends GuidedMissileMunitionProperties>
        extends AbstractFuzedShellBehavior<GuidedMissileState, P> {
    /**
     * When no target position is set, the published target point lies this far along the guidance
     * direction.
     */
    private static final double DEFAULT_TARGET_DISTANCE = 10000.0D;

    public GuidedMissileBehavior(MunitionPropertyType<P> propertyType) {
        super(propertyType);
    }

    @Override
    public void onSpawn(ProjectileServerContext<GuidedMissileState> context) {
        ProjectileInstance projectile = context.projectile();
        // Orientation is taken from velocity only when none is set, so forward() can use the
        // orientation afterwards.
        if (!projectile.hasOrientation()) {
            projectile.setOrientation(MunitionProjectileUtil.orientationFromVelocity(projectile.velocity()));
        }
        // A default aim along the missile's own forward axis is stored only when neither a
        // direction nor a guidance ray was supplied before spawn.
        if (!context.state().hasTargetDirection() && !context.state().hasGuidanceRay()) {
            context.state().setTargetDirection(forward(projectile));
        }
        // Runs before the base spawn logic so the synced guidance fields already hold values when
        // that logic runs.
        mirrorGuidance(context);
        super.onSpawn(context);
    }

    @Override
    public void tickServer(ProjectileServerContext<GuidedMissileState> context) {
        // Mirroring comes before the detonation check, so the current guidance is still published
        // on the tick the missile detonates.
        mirrorGuidance(context);
        // A manual detonation that succeeds ends the tick here and skips the inherited shell tick.
        if (applyManualDetonation(context)) {
            return;
        }
        super.tickServer(context);
    }

    @Override
    protected boolean detonatePayload(
            ProjectileServerContext<GuidedMissileState> context,
            P properties,
            Vec3 position,
            Vec3 detonationVelocity
    ) {
        // Uses the same strict threshold as isArmed: with a cooldown of 10, a detonation at age 10
        // is refused and returns false, while one at age 11 proceeds.
        if (context.projectile().ageTicks() <= properties.guidedExplosionCooldownTicks()) {
            return false;
        }
        CbcMunitionEffectPipeline.detonateShell(context, properties.effects(), position);
        return true;
    }

    /**
     * Publishes the guidance to the synced fields. The ray origin falls back to the current
     * position and the ray direction to the guidance direction. Without a stored target position,
     * a missile at (0,64,0) with direction (0,0,1) publishes the point (0,64,10000).
     */
    private static void mirrorGuidance(ProjectileServerContext<GuidedMissileState> context) {
        ProjectileInstance projectile = context.projectile();
        GuidedMissileState state = context.state();
        Vec3 direction = guidanceDirection(projectile, state);
        Vec3 rayOrigin = state.hasGuidanceRay() ? state.guidanceRayOrigin() : projectile.position();
        Vec3 rayDirection = state.hasGuidanceRay()
                ? MunitionProjectileUtil.safeDirection(state.guidanceRayDirection(), direction)
                : direction;
        Vec3 targetPosition = state.hasTargetPosition()
                ? state.targetPosition()
                : projectile.position().add(direction.scale(DEFAULT_TARGET_DISTANCE));
        projectile.set(FuzedShellData.GUIDANCE_TARGET_POSITION, targetPosition);
        projectile.set(FuzedShellData.GUIDANCE_TARGET_VELOCITY, state.targetVelocity());
        projectile.set(FuzedShellData.GUIDANCE_TARGET_DIRECTION, direction);
        projectile.set(FuzedShellData.GUIDANCE_RAY_ORIGIN, rayOrigin);
        projectile.set(FuzedShellData.GUIDANCE_RAY_DIRECTION, rayDirection);
        projectile.set(FuzedShellData.GUIDANCE_STRENGTH, state.guidanceStrength());
    }

    /**
     * detonateIfArmed is one-shot: it is cleared on the first tick it is seen, armed or not, so a
     * request made during the cooldown is dropped. detonateOnceArmed stays set and fires on the
     * first armed tick. The result of detonate is returned so the caller can end the tick early.
     */
    private boolean applyManualDetonation(ProjectileServerContext<GuidedMissileState> context) {
        boolean armed = isArmed(context);
        GuidedMissileState state = context.state();
        if (state.detonateIfArmed()) {
            state.cancelDetonateIfArmed();
            if (armed) {
                return detonate(context, context.projectile().position());
            }
        }
        if (state.detonateOnceArmed() && armed) {
            return detonate(context, context.projectile().position());
        }
        return false;
    }

    /**
     * Armed means strictly older than the cooldown.
     */
    private boolean isArmed(ProjectileServerContext<GuidedMissileState> context) {
        return context.projectile().ageTicks() > properties(context).guidedExplosionCooldownTicks();
    }

    /**
     * Picks the guidance direction in priority order: an explicit target direction, then the
     * guidance ray direction, then the vector to the target position, then the missile's forward
     * axis. Each candidate is passed with forward as the fallback.
     */
    private static Vec3 guidanceDirection(ProjectileInstance projectile, GuidedMissileState state) {
        if (state.hasTargetDirection()) {
            return MunitionProjectileUtil.safeDirection(state.targetDirection(), forward(projectile));
        }
        if (state.hasGuidanceRay()) {
            return MunitionProjectileUtil.safeDirection(state.guidanceRayDirection(), forward(projectile));
        }
        if (state.hasTargetPosition()) {
            return MunitionProjectileUtil.safeDirection(
                    state.targetPosition().subtract(projectile.position()),
                    forward(projectile)
            );
        }
        return forward(projectile);
    }

    /**
     * Forward is the orientation's local +Z axis. Without an orientation it is the velocity
     * direction, with MunitionProjectileUtil.FORWARD as the fallback.
     */
    private static Vec3 forward(ProjectileInstance projectile) {
        return projectile.orientation()
                .map(orientation -> MunitionProjectileUtil.toVec3(orientation.transform(new Vector3d(0.0D, 0.0D, 1.0D))))
                .orElseGet(() -> MunitionProjectileUtil.safeDirection(projectile.velocity(), MunitionProjectileUtil.FORWARD));
    }
}
