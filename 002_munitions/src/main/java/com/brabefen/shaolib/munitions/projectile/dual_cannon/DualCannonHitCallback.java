/*
 * Callback invoked when a dual-cannon shell hits, given the shell's server context and the impact
 * outcome; NOOP ignores both.
 */
package com.brabefen.shaolib.munitions.projectile.dual_cannon;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactOutcome;

@FunctionalInterface
public interface DualCannonHitCallback {
    DualCannonHitCallback NOOP = (context, outcome) -> {
    };

    void onHit(ProjectileServerContext<? extends DualCannonShellState> context, MunitionImpactOutcome outcome);
}
