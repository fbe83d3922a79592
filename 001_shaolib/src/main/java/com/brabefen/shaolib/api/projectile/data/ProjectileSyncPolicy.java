package com.brabefen.shaolib.api.projectile.data;

/** Synchronization policy attached to every projectile data accessor. */
public enum ProjectileSyncPolicy {
    SPAWN_ONLY,
    RELIABLE_DELTA,
    MOVEMENT,
    LOCAL_ONLY;

    /**
     * Every policy except LOCAL_ONLY is included in the spawn snapshot.
     */
    public boolean sentOnSpawn() {
        return this != LOCAL_ONLY;
    }

    /**
     * Only these two policies mark fields dirty for delta flushes.
     */
    public boolean sentAsDelta() {
        return this == RELIABLE_DELTA || this == MOVEMENT;
    }
}
