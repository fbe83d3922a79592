/*
 * Posts a projectile hit event on the NeoForge event bus and hands the same instance back, so
 * callers can read it once every listener has run.
 */
package com.brabefen.shaolib.api.projectile.event;

import java.util.Objects;

import net.neoforged.neoforge.common.NeoForge;

public final class ProjectileEvents {

    private ProjectileEvents() {
    }

    /**
     * A null event is rejected before posting, so the bus never receives null.
     */
    public static ProjectileHitEvent postHit(ProjectileHitEvent event) {
        ProjectileHitEvent hitEvent = Objects.requireNonNull(event, "event");
        NeoForge.EVENT_BUS.post(hitEvent);
        return hitEvent;
    }
}
