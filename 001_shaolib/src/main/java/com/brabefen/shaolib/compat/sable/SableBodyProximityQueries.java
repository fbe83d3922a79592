/*
 * Finds the earliest point where a sphere of the given radius, swept from start to end, comes
 * within that radius of a block collision box on any Sable sub-level body. The public method
 * gathers candidate bodies with a world-space broad-phase box. For each body it moves the segment
 * into the body's local block frame through its pose and clips it to the body's plot. It then
 * scans block cells within a block budget and tests each collision box with a slab clip, a ternary
 * search and a bisection. The smallest segment fraction wins, and that hit is mapped back to world
 * space.
 */
package com.brabefen.shaolib.compat.sable;

import com.brabefen.shaolib.api.projectile.body.proximity.ProjectileBodyProximityHit;
import com.brabefen.shaolib.api.projectile.body.proximity.ProjectileBodyProximityOptions;
import com.brabefen.shaolib.api.projectile.body.proximity.ProjectileBodyProximityQueries;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SableBodyProximityQueries implements ProjectileBodyProximityQueries {
    public static final ProjectileBodyProximityQueries INSTANCE = new SableBodyProximityQueries();

    /**
     * Shared tolerance: it marks a direction component as parallel in clipAxis, loosens each
     * distance-to-radius comparison, and rejects near-zero normals.
     */
    private static final double EPSILON = 1.0e-7d;
    /**
     * Used by both searches: 32 ternary steps shrink the interval to (2/3)^32, about 2.3e-6 of its
     * start width, while 32 bisection steps reach 2^-32.
     */
    private static final int DISTANCE_SEARCH_ITERATIONS = 32;

    private SableBodyProximityQueries() {
    }

    @Override
    public Optional<ProjectileBodyProximityHit> firstBodyCapsule(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            double radius,
            ProjectileBodyProximityOptions options
    ) {
        // Arguments are validated before any sub-level lookup or block read.
        ProjectileBodyProximityQueries.validate(level, start, end, radius, options);

        // Grown by radius plus the broad-phase margin so that bodies whose blocks only graze the
        // capsule surface still come back as candidates.
        BoundingBox3d broadPhase = new BoundingBox3d(start, end).expand(radius + options.broadPhaseMargin());
        ProjectileBodyProximityHit nearest = null;

        Iterable<SubLevel> candidates = Sable.HELPER.getAllIntersecting(level, broadPhase);
        for (SubLevel candidate : candidates) {
            // Only live server-side sub-levels are scanned; any other kind of candidate is
            // skipped.
            if (!(candidate instanceof ServerSubLevel subLevel) || subLevel.isRemoved()) {
                continue;
            }

            UUID bodyId = subLevel.getUniqueId();
            if (bodyId == null || options.ignores(bodyId)) {
                continue;
            }

            // Each per-body t is a fraction of the full start-to-end segment, so hits from
            // different bodies compare directly; on equal t the body seen first is kept.
            Optional<ProjectileBodyProximityHit> hit = firstBodyCapsule(level, subLevel, bodyId, start, end, radius, options);
            if (hit.isPresent() && (nearest == null || hit.orElseThrow().t() < nearest.t())) {
                nearest = hit.orElseThrow();
            }
        }
        return Optional.ofNullable(nearest);
    }

    private static Optional<ProjectileBodyProximityHit> firstBodyCapsule(
            ServerLevel level,
            ServerSubLevel subLevel,
            UUID bodyId,
            Vec3 worldStart,
            Vec3 worldEnd,
            double radius,
            ProjectileBodyProximityOptions options
    ) {
        // The whole segment is moved into the body's local block coordinates, where the plot's
        // block positions and shapes live.
        Pose3dc pose = pose(level, subLevel);
        Vec3 localStart = pose.transformPositionInverse(worldStart);
        Vec3 localEnd = pose.transformPositionInverse(worldEnd);
        BoundingBox3ic plotBounds = subLevel.getPlot().getBoundingBox();
        if (isEmpty(plotBounds)) {
            return Optional.empty();
        }

        // Padding for the clip below is at least one block: radius 0 gives 1, radius 0.3 gives
        // ceil(1.3) = 2, radius 2 gives 3.
        int plotExpansion = Math.max(1, (int) Math.ceil(radius + 1.0d));
        BoundingBox3i expandedPlotBounds = new BoundingBox3i(plotBounds).expand(plotExpansion, plotExpansion, plotExpansion);
        // Clipping to the padded plot gives the sub-range of [0, 1] that can reach any plot block;
        // if the segment misses it, no blocks are read.
        Optional<Range> clippedRange = clipRangeToBounds(localStart, localEnd, expandedPlotBounds);
        if (clippedRange.isEmpty()) {
            return Optional.empty();
        }

        Range range = clippedRange.orElseThrow();
        Vec3 localDelta = localEnd.subtract(localStart);
        Vec3 clippedStart = pointOnLine(localStart, localDelta, range.min());
        Vec3 clippedEnd = pointOnLine(localStart, localDelta, range.max());
        // Cells cover the clipped segment grown by radius + 1 but are clamped to the unpadded plot
        // bounds, since blocks of this body exist only inside the plot.
        SearchBounds searchBounds = SearchBounds.of(clippedStart, clippedEnd, radius + 1.0d, plotBounds);
        if (searchBounds.isEmpty()) {
            return Optional.empty();
        }

        LocalHit nearest = null;
        int checks = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // The context only supplies collision shapes through getBlockShape: COLLIDER shapes,
        // fluids ignored, no entity.
        ClipContext clipContext = new ClipContext(
                clippedStart,
                clippedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                (Entity) null
        );

        // Cells are visited in x, then y, then z index order rather than along the segment, so the
        // budget cut-off below returns whichever hit was found earliest among the cells already
        // scanned.
        for (int x = searchBounds.minX(); x <= searchBounds.maxX(); x++) {
            for (int y = searchBounds.minY(); y <= searchBounds.maxY(); y++) {
                for (int z = searchBounds.minZ(); z <= searchBounds.maxZ(); z++) {
                    // Every cell counts against the budget, air included; with maxBlockChecks 100
                    // the 101st cell ends the scan.
                    checks++;
                    // Stop scanning once the block budget is spent and report the best hit so far.
                    if (checks > options.maxBlockChecks()) {
                        return toWorldHit(bodyId, pose, nearest);
                    }

                    mutable.set(x, y, z);
                    BlockState state = level.getBlockState(mutable);
                    // Air cells are skipped without a shape lookup.
                    if (state.isAir()) {
                        continue;
                    }

                    VoxelShape shape = clipContext.getBlockShape(state, level, mutable);
                    for (AABB shapeBox : shape.toAabbs()) {
                        // Shape boxes are relative to their block, so each is shifted by the cell
                        // position into the local frame.
                        AABB localBox = shapeBox.move(x, y, z);
                        // Tested against the clipped segment, so the returned t is a fraction of
                        // the clipped part only.
                        Optional<CapsuleHit> capsuleHit = firstCapsuleHit(clippedStart, clippedEnd, localBox, radius);
                        if (capsuleHit.isEmpty()) {
                            continue;
                        }

                        CapsuleHit hit = capsuleHit.orElseThrow();
                        // Map the clipped segment parameter back onto the full segment.
                        double globalT = range.min() + hit.t() * (range.max() - range.min());
                        if (nearest == null || globalT < nearest.t()) {
                            nearest = new LocalHit(
                                    globalT,
                                    pointOnLine(localStart, localDelta, globalT),
                                    mutable.immutable(),
                                    hit.normal(),
                                    hit.distance()
                            );
                        }
                    }
                }
            }
        }

        return toWorldHit(bodyId, pose, nearest);
    }

    private static Optional<ProjectileBodyProximityHit> toWorldHit(UUID bodyId, Pose3dc pose, LocalHit localHit) {
        if (localHit == null) {
            return Optional.empty();
        }

        // Only the position is moved to world space; the local position and block position are
        // stored in the hit as they are.
        Vec3 worldPosition = pose.transformPosition(localHit.position());
        // A normal is dropped if it is near zero before the pose transform or after renormalising;
        // otherwise it is turned into world space and rescaled to unit length.
        Optional<Vec3> worldNormal = localHit.normal()
                .filter(normal -> normal.lengthSqr() > EPSILON * EPSILON)
                .map(pose::transformNormal)
                .map(Vec3::normalize)
                .filter(normal -> normal.lengthSqr() > EPSILON * EPSILON);
        return Optional.of(new ProjectileBodyProximityHit(
                bodyId,
                worldPosition,
                localHit.position(),
                localHit.blockPos(),
                localHit.t(),
                localHit.distance(),
                worldNormal
        ));
    }

    /**
     * Returns the first parameter of the start-to-end segment at which it comes within radius of
     * the box, with the contact normal and the distance at that point.
     */
    private static Optional<CapsuleHit> firstCapsuleHit(Vec3 start, Vec3 end, AABB box, double radius) {
        Vec3 delta = end.subtract(start);
        // The square-inflated box holds every point within radius of the box, so a miss here rules
        // out a hit; near its corners, points can still be farther than radius.
        Optional<Range> broadRange = clipRangeToAabb(start, delta, inflate(box, radius));
        if (broadRange.isEmpty()) {
            return Optional.empty();
        }

        double radiusSq = radius * radius;
        Range range = broadRange.orElseThrow();
        double closestT = closestT(start, delta, box, range.min(), range.max());
        double closestDistanceSq = distanceSqToAabb(pointOnLine(start, delta, closestT), box);
        // Even the closest point is outside the radius, as happens when the segment only crosses a
        // corner of the inflated box.
        if (closestDistanceSq > radiusSq + EPSILON) {
            return Optional.empty();
        }

        // If the range start is already within the radius, as when the segment starts inside the
        // padding, it is the first contact and no search runs.
        double hitT = range.min();
        if (distanceSqToAabb(pointOnLine(start, delta, hitT), box) > radiusSq + EPSILON) {
            // Bisect between the range start and the closest point for the first parameter within the radius.
            double low = range.min();
            double high = closestT;
            // Throughout the loop low stays outside the radius and high stays within it, so high
            // converges onto the first entry.
            for (int i = 0; i < DISTANCE_SEARCH_ITERATIONS; i++) {
                double mid = (low + high) * 0.5d;
                if (distanceSqToAabb(pointOnLine(start, delta, mid), box) <= radiusSq + EPSILON) {
                    high = mid;
                } else {
                    low = mid;
                }
            }
            hitT = high;
        }

        Vec3 position = pointOnLine(start, delta, hitT);
        double distanceSq = distanceSqToAabb(position, box);
        // The distance is clamped at zero before the square root.
        return Optional.of(new CapsuleHit(hitT, normalAt(position, box), Math.sqrt(Math.max(0.0d, distanceSq))));
    }

    // Ternary search for the segment parameter closest to the box; the distance is convex along the line.
    private static double closestT(Vec3 start, Vec3 delta, AABB box, double minT, double maxT) {
        double low = minT;
        double high = maxT;
        for (int i = 0; i < DISTANCE_SEARCH_ITERATIONS; i++) {
            double left = low + (high - low) / 3.0d;
            double right = high - (high - low) / 3.0d;
            double leftDistance = distanceSqToAabb(pointOnLine(start, delta, left), box);
            double rightDistance = distanceSqToAabb(pointOnLine(start, delta, right), box);
            // If left is strictly nearer, the minimum cannot lie past right; on ties, such as both
            // probes inside the box at distance zero, the search keeps the later two-thirds.
            if (leftDistance < rightDistance) {
                high = right;
            } else {
                low = left;
            }
        }
        return (low + high) * 0.5d;
    }

    /**
     * Integer bounds are inclusive block indices, so each far face is max + 1: maxX 5 puts the far
     * face at x = 6.0.
     */
    private static Optional<Range> clipRangeToBounds(Vec3 start, Vec3 end, BoundingBox3ic bounds) {
        if (isEmpty(bounds)) {
            return Optional.empty();
        }

        Vec3 delta = end.subtract(start);
        double[] range = new double[] {0.0d, 1.0d};
        boolean hit = clipAxis(start.x, delta.x, bounds.minX(), bounds.maxX() + 1.0d, range)
                && clipAxis(start.y, delta.y, bounds.minY(), bounds.maxY() + 1.0d, range)
                && clipAxis(start.z, delta.z, bounds.minZ(), bounds.maxZ() + 1.0d, range);
        return hit ? Optional.of(new Range(range[0], range[1])) : Optional.empty();
    }

    /**
     * Takes the direction delta rather than the end point, and clips against the box's exact
     * double faces.
     */
    private static Optional<Range> clipRangeToAabb(Vec3 start, Vec3 delta, AABB box) {
        double[] range = new double[] {0.0d, 1.0d};
        boolean hit = clipAxis(start.x, delta.x, box.minX, box.maxX, range)
                && clipAxis(start.y, delta.y, box.minY, box.maxY, range)
                && clipAxis(start.z, delta.z, box.minZ, box.maxZ, range);
        return hit ? Optional.of(new Range(range[0], range[1])) : Optional.empty();
    }

    /**
     * Slab test for one axis. It narrows range in place to the parameters where the line lies
     * between min and max, and returns false once the range is empty; callers chain axes with &&,
     * so later axes are skipped.
     */
    private static boolean clipAxis(double start, double delta, double min, double max, double[] range) {
        // For a direction that is parallel on this axis, the line is inside the slab for all t or
        // for none, and the range is left as it is.
        if (Math.abs(delta) <= EPSILON) {
            return start >= min && start <= max;
        }

        double near = (min - start) / delta;
        double far = (max - start) / delta;
        // A negative delta reaches max before min, so the two parameters are swapped. Example:
        // start 0, delta 10 and slab [2, 4] give near 0.2 and far 0.4.
        if (near > far) {
            double swap = near;
            near = far;
            far = swap;
        }
        range[0] = Math.max(range[0], near);
        range[1] = Math.min(range[1], far);
        return range[0] <= range[1];
    }

    private static Vec3 pointOnLine(Vec3 start, Vec3 delta, double t) {
        return new Vec3(
                start.x + delta.x * t,
                start.y + delta.y * t,
                start.z + delta.z * t
        );
    }

    private static AABB inflate(AABB box, double radius) {
        return new AABB(
                box.minX - radius, box.minY - radius, box.minZ - radius,
                box.maxX + radius, box.maxY + radius, box.maxZ + radius
        );
    }

    /**
     * Squared distance is zero for points on or inside the box; only the axes where the point lies
     * outside add to it.
     */
    private static double distanceSqToAabb(Vec3 point, AABB box) {
        double dx = distanceOutside(point.x, box.minX, box.maxX);
        double dy = distanceOutside(point.y, box.minY, box.maxY);
        double dz = distanceOutside(point.z, box.minZ, box.maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    private static double distanceOutside(double value, double min, double max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0.0d;
    }

    /**
     * Outside the box, the normal points from the nearest box point to the query point.
     */
    private static Optional<Vec3> normalAt(Vec3 point, AABB box) {
        double closestX = clamp(point.x, box.minX, box.maxX);
        double closestY = clamp(point.y, box.minY, box.maxY);
        double closestZ = clamp(point.z, box.minZ, box.maxZ);
        Vec3 outsideNormal = point.subtract(closestX, closestY, closestZ);
        if (outsideNormal.lengthSqr() > EPSILON * EPSILON) {
            return Optional.of(outsideNormal.normalize());
        }

        // Point is on or inside the box: use the normal of the nearest face.
        double dMinX = Math.abs(point.x - box.minX);
        double dMaxX = Math.abs(point.x - box.maxX);
        double dMinY = Math.abs(point.y - box.minY);
        double dMaxY = Math.abs(point.y - box.maxY);
        double dMinZ = Math.abs(point.z - box.minZ);
        double dMaxZ = Math.abs(point.z - box.maxZ);

        // Strict comparisons mean ties go to the earliest face in the order -X, +X, -Y, +Y, -Z,
        // +Z.
        double best = dMinX;
        Vec3 normal = new Vec3(-1.0d, 0.0d, 0.0d);
        if (dMaxX < best) {
            best = dMaxX;
            normal = new Vec3(1.0d, 0.0d, 0.0d);
        }
        if (dMinY < best) {
            best = dMinY;
            normal = new Vec3(0.0d, -1.0d, 0.0d);
        }
        if (dMaxY < best) {
            best = dMaxY;
            normal = new Vec3(0.0d, 1.0d, 0.0d);
        }
        if (dMinZ < best) {
            best = dMinZ;
            normal = new Vec3(0.0d, 0.0d, -1.0d);
        }
        if (dMaxZ < best) {
            normal = new Vec3(0.0d, 0.0d, 1.0d);
        }
        return Optional.of(normal);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean isEmpty(BoundingBox3ic bounds) {
        return bounds.maxX() < bounds.minX()
                || bounds.maxY() < bounds.minY()
                || bounds.maxZ() < bounds.minZ();
    }

    /**
     * The level's pose provider is used when the level implements the extension; otherwise the
     * sub-level's logical pose is used.
     */
    private static Pose3dc pose(ServerLevel level, ServerSubLevel subLevel) {
        if (level instanceof LevelPoseProviderExtension extension) {
            return extension.sable$getPose(subLevel);
        }
        return subLevel.logicalPose();
    }

    /**
     * Fractions of a segment: both must be finite with 0 <= min <= max <= 1, and clipAxis keeps
     * this by only narrowing [0, 1].
     */
    private record Range(double min, double max) {
        private Range {
            if (!Double.isFinite(min) || !Double.isFinite(max) || min < 0.0d || max > 1.0d || min > max) {
                throw new IllegalArgumentException("Invalid range");
            }
        }
    }

    /**
     * The t here is a fraction of the clipped segment; the caller maps it onto the full segment.
     */
    private record CapsuleHit(double t, Optional<Vec3> normal, double distance) {
        private CapsuleHit {
            if (!Double.isFinite(t) || t < 0.0d || t > 1.0d) {
                throw new IllegalArgumentException("Invalid t");
            }
            normal = Objects.requireNonNull(normal, "normal");
            if (!Double.isFinite(distance) || distance < 0.0d) {
                throw new IllegalArgumentException("Invalid distance");
            }
        }
    }

    /**
     * The t is a fraction of the full segment, and position and blockPos are in the body's local
     * frame.
     */
    private record LocalHit(double t, Vec3 position, BlockPos blockPos, Optional<Vec3> normal, double distance) {
        private LocalHit {
            if (!Double.isFinite(t) || t < 0.0d || t > 1.0d) {
                throw new IllegalArgumentException("Invalid t");
            }
            position = Objects.requireNonNull(position, "position");
            blockPos = Objects.requireNonNull(blockPos, "blockPos");
            normal = Objects.requireNonNull(normal, "normal");
            if (!Double.isFinite(distance) || distance < 0.0d) {
                throw new IllegalArgumentException("Invalid distance");
            }
        }
    }

    /**
     * Inclusive block indices, scanned with <= on every axis.
     */
    private record SearchBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        private static SearchBounds of(Vec3 start, Vec3 end, double radius, BoundingBox3ic plotBounds) {
            // Example: x from 2.5 to 3.2 with radius 1.3 gives floor(1.2) = 1 to floor(4.5) = 4,
            // then the result is clamped to the plot.
            int minX = Math.max((int) Math.floor(Math.min(start.x, end.x) - radius), plotBounds.minX());
            int minY = Math.max((int) Math.floor(Math.min(start.y, end.y) - radius), plotBounds.minY());
            int minZ = Math.max((int) Math.floor(Math.min(start.z, end.z) - radius), plotBounds.minZ());
            int maxX = Math.min((int) Math.floor(Math.max(start.x, end.x) + radius), plotBounds.maxX());
            int maxY = Math.min((int) Math.floor(Math.max(start.y, end.y) + radius), plotBounds.maxY());
            int maxZ = Math.min((int) Math.floor(Math.max(start.z, end.z) + radius), plotBounds.maxZ());
            return new SearchBounds(minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * Empty when clamping to the plot leaves no cell, so the caller reads no blocks.
         */
        private boolean isEmpty() {
            return maxX < minX || maxY < minY || maxZ < minZ;
        }
    }
}
