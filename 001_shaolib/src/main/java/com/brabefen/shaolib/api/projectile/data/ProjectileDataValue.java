/*
 * Pairs an accessor id with its non-null value, as carried in spawn snapshots, deltas and the wire
 * codec.
 */
package com.brabefen.shaolib.api.projectile.data;

import java.util.Objects;

public record ProjectileDataValue(int accessorId, Object value) {
    public ProjectileDataValue {
        if (accessorId < 0) {
            throw new IllegalArgumentException("accessorId must be >= 0");
        }
        value = Objects.requireNonNull(value, "value");
    }
}
