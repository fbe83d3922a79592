/*
 * Keeps one process-wide proximity backend in a volatile field, starting at the empty backend that
 * never reports a hit; set rejects null and reset restores the empty backend, so get never returns
 * null.
 */
package com.brabefen.shaolib.api.projectile.body.proximity;

import java.util.Objects;

public final class ProjectileBodyProximityQueryServices {
    private static volatile ProjectileBodyProximityQueries queries = ProjectileBodyProximityQueries.empty();

    private ProjectileBodyProximityQueryServices() {
    }

    public static ProjectileBodyProximityQueries get() {
        return queries;
    }

    public static void set(ProjectileBodyProximityQueries queries) {
        ProjectileBodyProximityQueryServices.queries = Objects.requireNonNull(queries, "queries");
    }

    public static void reset() {
        queries = ProjectileBodyProximityQueries.empty();
    }
}
