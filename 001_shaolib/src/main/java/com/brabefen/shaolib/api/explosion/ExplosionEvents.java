/*
 * Posts explosion events on the NeoForge bus and hands the same instance back, so callers can read
 * it after listeners have run.
 */
package com.brabefen.shaolib.api.explosion;

import java.util.Objects;

import net.neoforged.neoforge.common.NeoForge;

public final class ExplosionEvents {

    private ExplosionEvents() {
    }

    public static ExplosionEvent post(final ExplosionEvent event) {
        // Null is rejected before posting, so the bus never receives a null event.
        final ExplosionEvent checked = Objects.requireNonNull(event, "event");
        NeoForge.EVENT_BUS.post(checked);
        return checked;
    }

    public static ModifiedExplosionEvent postModified(final ModifiedExplosionEvent event) {
        final ModifiedExplosionEvent checked = Objects.requireNonNull(event, "event");
        NeoForge.EVENT_BUS.post(checked);
        return checked;
    }
}
