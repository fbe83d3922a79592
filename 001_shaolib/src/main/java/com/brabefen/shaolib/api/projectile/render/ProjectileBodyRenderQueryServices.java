/*
 * Holds the process-wide render-query implementation; the field is volatile, so a replacement made
 * by set on one thread is seen by readers on others. It starts as, and reset restores, the empty
 * fallback.
 */
package com.brabefen.shaolib.api.projectile.render;

import java.util.Objects;

public final class ProjectileBodyRenderQueryServices {

    private static volatile ProjectileBodyRenderQueries queries = ProjectileBodyRenderQueries.empty();

    private ProjectileBodyRenderQueryServices() {
    }

    public static ProjectileBodyRenderQueries get() {
        return queries;
    }

    public static void set(ProjectileBodyRenderQueries queries) {
        ProjectileBodyRenderQueryServices.queries = Objects.requireNonNull(queries, "queries");
    }

    public static void reset() {
        queries = ProjectileBodyRenderQueries.empty();
    }
}
