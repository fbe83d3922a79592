/*
 * Immutable tally of the blocks one body lost in an explosion.
 */
package com.brabefen.shaolib.api.explosion;

import java.util.Objects;
import java.util.UUID;

public record ExplosionBodyDamage(UUID bodyId, int destroyedBlockCount, double destroyedBlockMass) {

    public ExplosionBodyDamage {
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        // Only the count is range-checked; destroyedBlockMass accepts any double, including
        // negative values or NaN.
        if (destroyedBlockCount < 0) {
            throw new IllegalArgumentException("destroyedBlockCount must be >= 0");
        }
    }
}
