/*
 * Projectile state that keeps a set of source body UUIDs, with add, bulk add, replace, remove and
 * clear operations.
 */
package com.brabefen.shaolib.munitions.projectile;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public interface SourceBodyMarkedProjectileState {
    Set<UUID> sourceBodies();

    default boolean hasSourceBodies() {
        return !sourceBodies().isEmpty();
    }

    void addSourceBody(UUID body);

    void addSourceBodies(Collection<UUID> bodies);

    void setSourceBodies(Collection<UUID> bodies);

    void removeSourceBody(UUID body);

    void clearSourceBodies();
}
