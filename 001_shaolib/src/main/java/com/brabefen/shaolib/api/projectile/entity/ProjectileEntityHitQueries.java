/*
 * Sweeps the segment from start to end against entities in a ServerLevel and returns the hits
 * ordered along the segment. allEntities gathers candidates inside a box around the segment,
 * filtered through options.matches, then clips the segment against each candidate's inflated
 * bounding box with a slab test in clip and clipAxis. Each hit yields a parameter t in [0, 1], a
 * face normal and a start-inside flag. Hits are sorted by t and then by distance, and returned as
 * an unmodifiable list. firstEntity takes the head of that list, and the three-argument overloads
 * use ProjectileEntityHitOptions.defaults().
 */
package com.brabefen.shaolib.api.projectile.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ProjectileEntityHitQueries {

    /**
     * Pads the search box, and treats any axis movement of this size or less as parallel so
     * clipAxis never divides by it.
     */
    private static final double EPSILON = 1.0e-7D;

    private ProjectileEntityHitQueries() {
    }

    /**
     * Builds and sorts the full hit list before taking its first element, so it costs the same as
     * allEntities.
     */
    public static Optional<ShaolibEntityHitResult> firstEntity(
        ServerLevel level,
        Vec3 start,
        Vec3 end,
        ProjectileEntityHitOptions options
    ) {
        return allEntities(level, start, end, options)
            .stream()
            .findFirst();
    }

    public static List<ShaolibEntityHitResult> allEntities(
        ServerLevel level,
        Vec3 start,
        Vec3 end,
        ProjectileEntityHitOptions options
    ) {
        validate(level, start, end, options);

        // Grows the segment's bounds by the same inflation applied to each hit box, so any entity
        // whose inflated box can reach the segment overlaps the search box. EPSILON adds a small
        // margin for rounding.
        AABB searchBox = bounds(start, end)
            .inflate(options.hitboxInflation() + EPSILON);

        // A null excluded entity means no entity is skipped by identity. options::matches applies
        // the ignore set and predicate before any clipping happens.
        List<Entity> candidates = level.getEntities(
            (Entity) null,
            searchBox,
            options::matches
        );

        List<ShaolibEntityHitResult> hits = new ArrayList<>();

        int checks = 0;

        for (Entity entity : candidates) {
            // The counter is incremented before the test, so at most maxEntityChecks candidates
            // are clipped. With 128, the 129th candidate ends the loop. Which candidates fall
            // within the limit follows the order getEntities returns, not their position along the
            // segment.
            checks++;

            if (checks > options.maxEntityChecks()) {
                break;
            }

            AABB hitBox = entity.getBoundingBox()
                .inflate(options.hitboxInflation());

            Optional<Hit> hit = clip(start, end, hitBox);
            if (hit.isEmpty()) {
                continue;
            }

            Hit unwrapped = hit.orElseThrow();

            // The location is rebuilt from t. When the start lies inside a box, t is 0, so the
            // location is start itself and distanceSqr is 0.
            Vec3 location = pointOnLine(
                start,
                end.subtract(start),
                unwrapped.t()
            );

            double distanceSqr = start.distanceToSqr(location);

            ShaolibEntityHitResult result =
                new ShaolibEntityHitResult(
                    entity,
                    location,
                    unwrapped.normal(),
                    hitBox,
                    unwrapped.t(),
                    distanceSqr,
                    unwrapped.startsInside()
                );

            hits.add(result);
        }

        // Entries with equal t share the same point and so the same distance. ArrayList sorting is
        // stable, so such ties keep the order in which the candidates were visited.
        hits.sort(
            Comparator
                .comparingDouble(ShaolibEntityHitResult::t)
                .thenComparingDouble(ShaolibEntityHitResult::distanceSqr)
        );

        return List.copyOf(hits);
    }

    public static Optional<ShaolibEntityHitResult> firstEntity(
        ServerLevel level,
        Vec3 start,
        Vec3 end
    ) {
        return firstEntity(
            level,
            start,
            end,
            ProjectileEntityHitOptions.defaults()
        );
    }

    public static List<ShaolibEntityHitResult> allEntities(
        ServerLevel level,
        Vec3 start,
        Vec3 end
    ) {
        return allEntities(
            level,
            start,
            end,
            ProjectileEntityHitOptions.defaults()
        );
    }

    private static void validate(
        ServerLevel level,
        Vec3 start,
        Vec3 end,
        ProjectileEntityHitOptions options
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(options, "options");
    }

    /**
     * A start inside the box is reported at t = 0. Otherwise range holds the [enter, exit]
     * interval, which starts at [0, 1] and is narrowed by each axis, and normal holds the face
     * crossed. Both are one-element arrays shared as out-parameters by the three clipAxis calls,
     * and the && chain stops at the first axis that rules out a hit. Example: start (0,0,0), end
     * (10,0,0), box x 4..6 with y and z -1..1. The x axis gives [0.4, 0.6] with normal (-1,0,0), y
     * and z are parallel and inside, so the hit is at t 0.4.
     */
    private static Optional<Hit> clip(
        Vec3 start,
        Vec3 end,
        AABB box
    ) {
        Vec3 delta = end.subtract(start);

        if (contains(box, start)) {
            return Optional.of(
                new Hit(
                    0.0D,
                    insideNormal(start, delta, box),
                    true
                )
            );
        }

        double[] range = {0.0D, 1.0D};
        Vec3[] normal = {Vec3.ZERO};

        if (
            clipAxis(
                start.x,
                delta.x,
                box.minX,
                box.maxX,
                new Vec3(-1.0D, 0.0D, 0.0D),
                new Vec3(1.0D, 0.0D, 0.0D),
                range,
                normal
            )
                && clipAxis(
                    start.y,
                    delta.y,
                    box.minY,
                    box.maxY,
                    new Vec3(0.0D, -1.0D, 0.0D),
                    new Vec3(0.0D, 1.0D, 0.0D),
                    range,
                    normal
                )
                && clipAxis(
                    start.z,
                    delta.z,
                    box.minZ,
                    box.maxZ,
                    new Vec3(0.0D, 0.0D, -1.0D),
                    new Vec3(0.0D, 0.0D, 1.0D),
                    range,
                    normal
                )
        ) {
            return Optional.of(
                new Hit(
                    range[0],
                    normal[0],
                    false
                )
            );
        }

        return Optional.empty();
    }

    private static boolean clipAxis(
        double start,
        double delta,
        double min,
        double max,
        Vec3 minNormal,
        Vec3 maxNormal,
        double[] range,
        Vec3[] normal
    ) {
        // The axis passes only if the start already lies within the slab, and range and normal are
        // left untouched.
        if (Math.abs(delta) <= EPSILON) {
            return start >= min && start <= max;
        }

        // near and far are the t values where the line crosses the min and max planes. A negative
        // delta reverses them, so they are swapped and the entering face becomes the max face.
        double near = (min - start) / delta;
        double far = (max - start) / delta;
        Vec3 nearNormal = minNormal;

        if (near > far) {
            double swap = near;
            near = far;
            far = swap;
            nearNormal = maxNormal;
        }

        // Only a later entry replaces range[0] and the normal, so the normal kept belongs to the
        // axis entered last, which is the face actually struck.
        if (near > range[0]) {
            range[0] = near;
            normal[0] = nearNormal;
        }

        range[1] = Math.min(range[1], far);

        // Fails when the interval is empty, or when it lies wholly before the start or after the
        // end of the segment.
        return range[0] <= range[1]
            && range[1] >= 0.0D
            && range[0] <= 1.0D;
    }

    /**
     * A moving segment gets the reverse of its direction, so delta (0,0,5) gives (0,0,-1). A
     * zero-length segment gets the outward normal of the nearest face. The comparisons are strict,
     * so ties go to the earlier face in the order x-min, x-max, y-min, y-max, z-min, z-max.
     */
    private static Vec3 insideNormal(
        Vec3 point,
        Vec3 delta,
        AABB box
    ) {
        // Comparing squared values avoids a square root.
        if (delta.lengthSqr() > EPSILON * EPSILON) {
            return delta.normalize().scale(-1.0D);
        }

        double minXDistance = Math.abs(point.x - box.minX);
        double maxXDistance = Math.abs(point.x - box.maxX);

        double minYDistance = Math.abs(point.y - box.minY);
        double maxYDistance = Math.abs(point.y - box.maxY);

        double minZDistance = Math.abs(point.z - box.minZ);
        double maxZDistance = Math.abs(point.z - box.maxZ);

        double best = minXDistance;
        Vec3 normal = new Vec3(-1.0D, 0.0D, 0.0D);

        if (maxXDistance < best) {
            best = maxXDistance;
            normal = new Vec3(1.0D, 0.0D, 0.0D);
        }

        if (minYDistance < best) {
            best = minYDistance;
            normal = new Vec3(0.0D, -1.0D, 0.0D);
        }

        if (maxYDistance < best) {
            best = maxYDistance;
            normal = new Vec3(0.0D, 1.0D, 0.0D);
        }

        if (minZDistance < best) {
            best = minZDistance;
            normal = new Vec3(0.0D, 0.0D, -1.0D);
        }

        if (maxZDistance < best) {
            normal = new Vec3(0.0D, 0.0D, 1.0D);
        }

        return normal;
    }

    private static boolean contains(
        AABB box,
        Vec3 point
    ) {
        // The bounds are inclusive, so a start exactly on a face counts as inside and is reported
        // at t = 0 with startsInside true.
        return point.x >= box.minX
            && point.x <= box.maxX
            && point.y >= box.minY
            && point.y <= box.maxY
            && point.z >= box.minZ
            && point.z <= box.maxZ;
    }

    private static AABB bounds(
        Vec3 start,
        Vec3 end
    ) {
        // On an axis where start and end are equal, the box has zero size; the inflate call in
        // allEntities then widens it.
        return new AABB(
            Math.min(start.x, end.x),
            Math.min(start.y, end.y),
            Math.min(start.z, end.z),
            Math.max(start.x, end.x),
            Math.max(start.y, end.y),
            Math.max(start.z, end.z)
        );
    }

    private static Vec3 pointOnLine(
        Vec3 start,
        Vec3 delta,
        double t
    ) {
        // A t of 0 gives start and a t of 1 gives end.
        return new Vec3(
            start.x + delta.x * t,
            start.y + delta.y * t,
            start.z + delta.z * t
        );
    }

    /**
     * Internal result of clip. The constructor rejects NaN and any t outside [0, 1], matching the
     * range ShaolibEntityHitResult demands.
     */
    private record Hit(
        double t,
        Vec3 normal,
        boolean startsInside
    ) {

        private Hit(
            double t,
            Vec3 normal,
            boolean startsInside
        ) {
            if (!Double.isFinite(t) || t < 0.0D || t > 1.0D) {
                throw new IllegalArgumentException("Invalid t");
            }
            normal = Objects.requireNonNull(normal, "normal");

            this.t = t;
            this.normal = normal;
            this.startsInside = startsInside;
        }
    }
}
