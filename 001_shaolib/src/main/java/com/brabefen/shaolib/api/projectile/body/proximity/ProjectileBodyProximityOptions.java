/*
 * Settings for a body proximity query: body ids to skip, a positive block-check cap and a
 * non-negative broad-phase margin. Instances are immutable, so ignoring returns a new instance and
 * the single defaults instance can be shared.
 */
package com.brabefen.shaolib.api.projectile.body.proximity;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record ProjectileBodyProximityOptions(
    Set<UUID> ignoredBodyIds,
    int maxBlockChecks,
    double broadPhaseMargin
) {
    private static final int DEFAULT_MAX_BLOCK_CHECKS = 131_072;
    private static final double DEFAULT_BROAD_PHASE_MARGIN = 0.5;
    private static final ProjectileBodyProximityOptions DEFAULT =
        new ProjectileBodyProximityOptions(Set.of(), DEFAULT_MAX_BLOCK_CHECKS, DEFAULT_BROAD_PHASE_MARGIN);

    public ProjectileBodyProximityOptions {
        // Set.copyOf throws on a null element and detaches this record from later changes to the
        // caller's set.
        ignoredBodyIds = Set.copyOf(Objects.requireNonNull(ignoredBodyIds, "ignoredBodyIds"));
        if (maxBlockChecks <= 0) {
            throw new IllegalArgumentException("maxBlockChecks must be > 0");
        }
        if (!Double.isFinite(broadPhaseMargin) || broadPhaseMargin < 0.0) {
            throw new IllegalArgumentException("broadPhaseMargin must be finite and >= 0");
        }
    }

    public static ProjectileBodyProximityOptions defaults() {
        return DEFAULT;
    }

    /**
     * An id that is already ignored returns this; otherwise, e.g. when called on defaults(), the
     * result holds a one-element set with the same 131072 cap and 0.5 margin.
     */
    public ProjectileBodyProximityOptions ignoring(UUID bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        if (ignoredBodyIds.contains(bodyId)) {
            return this;
        }
        Set<UUID> ignored = new HashSet<>(ignoredBodyIds);
        ignored.add(bodyId);
        return new ProjectileBodyProximityOptions(ignored, maxBlockChecks, broadPhaseMargin);
    }

    public boolean ignores(UUID bodyId) {
        return ignoredBodyIds.contains(Objects.requireNonNull(bodyId, "bodyId"));
    }
}
