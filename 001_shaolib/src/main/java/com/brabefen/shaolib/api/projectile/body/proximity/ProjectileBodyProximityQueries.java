/*
 * Defines the query for the first body touched by a capsule of a given radius between two points,
 * returning the hit or empty. EMPTY calls validate first, so even the no-op backend rejects bad
 * arguments before reporting no hit. The four-argument overload supplies the default options.
 */
package com.brabefen.shaolib.api.projectile.body.proximity;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public interface ProjectileBodyProximityQueries {
    ProjectileBodyProximityQueries EMPTY = new ProjectileBodyProximityQueries() {
        @Override
        public Optional<ProjectileBodyProximityHit> firstBodyCapsule(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            double radius,
            ProjectileBodyProximityOptions options
        ) {
            validate(level, start, end, radius, options);
            return Optional.empty();
        }
    };

    Optional<ProjectileBodyProximityHit> firstBodyCapsule(
        ServerLevel level,
        Vec3 start,
        Vec3 end,
        double radius,
        ProjectileBodyProximityOptions options
    );

    /**
     * Passes the shared defaults, which ignore no bodies, cap block checks at 131072 and use a 0.5
     * margin.
     */
    default Optional<ProjectileBodyProximityHit> firstBodyCapsule(ServerLevel level, Vec3 start, Vec3 end, double radius) {
        return firstBodyCapsule(level, start, end, radius, ProjectileBodyProximityOptions.defaults());
    }

    static ProjectileBodyProximityQueries empty() {
        return EMPTY;
    }

    static void validate(
        ServerLevel level,
        Vec3 start,
        Vec3 end,
        double radius,
        ProjectileBodyProximityOptions options
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(options, "options");
        // A radius of 0 is allowed; negative, infinite or NaN radii throw, with NaN caught by
        // isFinite because it fails every comparison.
        if (!Double.isFinite(radius) || radius < 0.0) {
            throw new IllegalArgumentException("radius must be finite and >= 0");
        }
    }
}
