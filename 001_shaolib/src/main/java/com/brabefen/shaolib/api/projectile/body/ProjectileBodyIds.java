package com.brabefen.shaolib.api.projectile.body;

import java.util.UUID;

/**
 * Stable body-id constants shared by projectile body query backends.
 */
public final class ProjectileBodyIds {
    public static final UUID GROUND_UUID = new UUID(0L, 0L);

    private ProjectileBodyIds() {
    }

    /**
     * Null-safe: a null id is never ground, because equals(null) returns false.
     */
    public static boolean isGround(UUID bodyId) {
        return GROUND_UUID.equals(bodyId);
    }
}
