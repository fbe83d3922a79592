package com.brabefen.shaolib.api.projectile.body.impulse;

import java.util.Objects;

/**
 * Contract for deferred projectile body impulses.
 */
@FunctionalInterface
public interface ProjectileBodyImpulseQueue {
    /**
     * Fallback when no queue is registered: every impulse is refused with false and nothing is
     * kept.
     */
    ProjectileBodyImpulseQueue NOOP = impulse -> false;

    /**
     * Enqueues the impulse.
     *
     * @return {@code true} when accepted, {@code false} when unsupported or intentionally dropped
     */
    boolean enqueue(ProjectileBodyImpulse impulse);

    /**
     * Only nulls are rejected here. Field contents are left to the record.
     */
    static void validate(ProjectileBodyImpulse impulse) {
        Objects.requireNonNull(impulse, "impulse");
    }
}
