/*
 * Converts body-block projectile hits into impulses queued against the hit body. register adds one
 * listener to the NeoForge event bus. For each accepted event, the listener scales the impact
 * velocity by impact mass and the configured multiplier, then enqueues the impulse with the
 * dimension, body id, world point and projectile id.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

import com.brabefen.shaolib.api.projectile.body.impulse.ProjectileBodyImpulse;
import com.brabefen.shaolib.api.projectile.body.impulse.ProjectileBodyImpulseQueues;
import com.brabefen.shaolib.api.projectile.event.ProjectileHitEvent;
import com.brabefen.shaolib.munitions.config.ShaolibMunitionsConfigs;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public final class MunitionProjectileHitImpulseHandler {
    private static final double MIN_IMPULSE_SQR = 1.0E-12;
    /**
     * Guarded by the synchronized register so repeated calls add the listener only once.
     */
    private static boolean registered;

    private MunitionProjectileHitImpulseHandler() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(MunitionProjectileHitImpulseHandler::projectileHit);
    }

    private static void projectileHit(ProjectileHitEvent event) {
        double mass = event.impactMass();
        // Only BODY_BLOCK hits that are not UNCERTAIN and have a finite, positive mass go on.
        if (
            event.kind() != ProjectileHitEvent.Kind.BODY_BLOCK
                || event.impactResult() == ProjectileHitEvent.ImpactResult.UNCERTAIN
                || !Double.isFinite(mass)
                || mass <= 0.0
        ) {
            return;
        }
        UUID bodyId = event.bodyId().orElse(null);
        if (bodyId == null) {
            return;
        }
        double multiplier = ShaolibMunitionsConfigs.SERVER.projectileHit.bodyImpulseMultiplier();
        // A non-finite or non-positive multiplier disables impulses for this event.
        if (!Double.isFinite(multiplier) || multiplier <= 0.0) {
            return;
        }
        // For example, velocity (2,0,0), mass 3 and multiplier 0.5 give impulse (3,0,0).
        Vec3 impulse = event.impactVelocity().scale(mass * multiplier);
        double lengthSqr = impulse.lengthSqr();
        // Impulses of length 1.0E-6 or less, or with a non-finite length, are dropped.
        if (!Double.isFinite(lengthSqr) || lengthSqr <= MIN_IMPULSE_SQR) {
            return;
        }
        ProjectileBodyImpulseQueues.enqueue(new ProjectileBodyImpulse(
            event.level().dimension(),
            bodyId,
            event.worldPoint(),
            impulse,
            event.projectileId()
        ));
    }
}
