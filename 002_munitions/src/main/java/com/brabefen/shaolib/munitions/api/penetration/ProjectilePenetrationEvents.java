/*
 * Posts a penetration block-destroy event on the global NeoForge bus and returns the same
 * instance, so the caller can check isCanceled after the listeners have run.
 */
package com.brabefen.shaolib.munitions.api.penetration;

import java.util.Objects;

import net.neoforged.neoforge.common.NeoForge;

public final class ProjectilePenetrationEvents {
    private ProjectilePenetrationEvents() {}

    public static ProjectilePenetrationBlockDestroyEvent postBlockDestroy(ProjectilePenetrationBlockDestroyEvent event) {
        ProjectilePenetrationBlockDestroyEvent checked = Objects.requireNonNull(event, "event");
        NeoForge.EVENT_BUS.post(checked);
        return checked;
    }
}
