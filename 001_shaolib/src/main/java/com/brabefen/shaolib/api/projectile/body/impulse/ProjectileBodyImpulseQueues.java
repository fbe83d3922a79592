/*
 * Holds the process-wide impulse queue in a volatile field, starting at NOOP, which refuses every
 * impulse; the static enqueue forwards to whichever queue is installed at call time.
 */
package com.brabefen.shaolib.api.projectile.body.impulse;

import java.util.Objects;

/**
 * Global registration point for projectile body impulse queues.
 */
public final class ProjectileBodyImpulseQueues {
    private static volatile ProjectileBodyImpulseQueue service = ProjectileBodyImpulseQueue.NOOP;

    private ProjectileBodyImpulseQueues() {
    }

    public static ProjectileBodyImpulseQueue get() {
        return service;
    }

    public static void set(ProjectileBodyImpulseQueue queue) {
        service = Objects.requireNonNull(queue, "queue");
    }

    /**
     * Null impulses fail here before they reach the installed queue.
     */
    public static boolean enqueue(ProjectileBodyImpulse impulse) {
        return service.enqueue(Objects.requireNonNull(impulse, "impulse"));
    }
}
