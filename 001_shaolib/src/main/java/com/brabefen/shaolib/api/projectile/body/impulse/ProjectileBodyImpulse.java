package com.brabefen.shaolib.api.projectile.body.impulse;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Request to apply a world-space impulse to a projectile-capable body.
 *
 * @param dimension level key containing {@code bodyId}
 * @param bodyId body id
 * @param worldPoint world-space point where the impulse is applied
 * @param worldImpulse world-space impulse vector
 * @param sourceProjectileId source projectile id
 */
public record ProjectileBodyImpulse(
    ResourceKey<Level> dimension,
    UUID bodyId,
    Vec3 worldPoint,
    Vec3 worldImpulse,
    long sourceProjectileId
) {
    /**
     * Null components are rejected at construction. sourceProjectileId is primitive, so it needs
     * no check. Vector contents are kept as given.
     */
    public ProjectileBodyImpulse {
        dimension = Objects.requireNonNull(dimension, "dimension");
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        worldPoint = Objects.requireNonNull(worldPoint, "worldPoint");
        worldImpulse = Objects.requireNonNull(worldImpulse, "worldImpulse");
    }
}
