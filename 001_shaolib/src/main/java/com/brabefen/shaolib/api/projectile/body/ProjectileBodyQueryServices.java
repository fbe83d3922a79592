/*
 * Keeps one process-wide ProjectileBodyQueries backend in a volatile field, so a backend installed
 * on one thread is seen by later reads on other threads.
 */
package com.brabefen.shaolib.api.projectile.body;

import java.util.Objects;

/**
 * Global accessor for projectile body query services.
 */
public final class ProjectileBodyQueryServices {
    private static volatile ProjectileBodyQueries queries = ProjectileBodyQueries.empty();

    private ProjectileBodyQueryServices() {
    }

    public static ProjectileBodyQueries get() {
        return queries;
    }

    /**
     * Rejecting null here keeps get from ever returning null.
     */
    public static void set(ProjectileBodyQueries queries) {
        ProjectileBodyQueryServices.queries = Objects.requireNonNull(queries, "queries");
    }

    public static void reset() {
        queries = ProjectileBodyQueries.empty();
    }
}
