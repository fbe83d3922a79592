/*
 * Casts a world-space segment against Sable sub-levels and returns the nearest block hit on any of
 * them. For each intersecting server sub-level that is not removed or ignored, the segment is
 * moved into the body's local frame with its pose and clipped to the plot box. The shared
 * ShaolibRaycasts traversal then runs on it, with a block source that reads only that plot's
 * chunks. Each local hit is mapped back to world space, and a definite hit always beats an
 * uncertain one, whatever the distance.
 */
package com.brabefen.shaolib.compat.sable;

import com.brabefen.shaolib.api.raycast.RaycastBlockSample;
import com.brabefen.shaolib.api.raycast.RaycastBlockSource;
import com.brabefen.shaolib.api.raycast.RaycastBlockSourceMode;
import com.brabefen.shaolib.api.raycast.RaycastBodyResolver;
import com.brabefen.shaolib.api.raycast.RaycastBodyResolvers;
import com.brabefen.shaolib.api.raycast.RaycastBodyType;
import com.brabefen.shaolib.api.raycast.RaycastHitSource;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.cache.core.BlockSummary;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SableBodyResolver implements RaycastBodyResolver {
    /**
     * Holds no state, so one shared instance serves every level and call.
     */
    public static final RaycastBodyResolver INSTANCE = new SableBodyResolver();

    /**
     * Recorded as the body kind on every hit this resolver builds, next to the sub-level's UUID.
     */
    private static final ResourceLocation BODY_KIND = ResourceLocation.fromNamespaceAndPath("sable", "sublevel");

    @Override
    public Optional<ShaolibBlockHitResult> raycast(final ServerLevel level, final Vec3 start, final Vec3 end, final RaycastOptions options) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(options, "options");

        // Definite and uncertain hits are tracked apart so that a nearer uncertain hit cannot hide
        // a farther definite one.
        ShaolibBlockHitResult nearestHit = null;
        ShaolibBlockHitResult nearestUncertain = null;

        // Broad phase: only sub-levels whose bounds meet the world box spanned by start and end
        // are examined.
        final Iterable<SubLevel> candidates = Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(start, end));
        for (final SubLevel candidate : candidates) {
            if (!(candidate instanceof final ServerSubLevel subLevel) || subLevel.isRemoved()) {
                continue;
            }
            final UUID bodyId = subLevel.getUniqueId();
            // A sub-level with no UUID cannot be matched against the ignore list, so it is always
            // tested.
            if (bodyId != null && options.ignoresBody(bodyId)) {
                continue;
            }

            final Pose3dc pose = pose(level, subLevel);
            final Vec3 localStart = pose.transformPositionInverse(start);
            final Vec3 localEnd = pose.transformPositionInverse(end);
            // Plot bounds are inclusive block coordinates; they are widened by one block on every
            // side before clipping.
            final BoundingBox3i bounds = new BoundingBox3i(subLevel.getPlot().getBoundingBox()).expand(1, 1, 1);
            final Optional<Segment> clipped = clipToBounds(localStart, localEnd, bounds);
            if (clipped.isEmpty()) {
                continue;
            }

            final Segment segment = clipped.orElseThrow();
            final RaycastOptions localOptions = localOptions(options, subLevel, segment);
            // The traversal runs in plot-local coordinates, so the returned location, normal and
            // block position are local and must be converted by toBodyHit.
            final ShaolibBlockHitResult localHit = ShaolibRaycasts.raycast(level, segment.start(), segment.end(), localOptions);
            if (localHit.shaolibType() == ShaolibHitResultType.MISS) {
                continue;
            }

            final ShaolibBlockHitResult bodyHit = toBodyHit(subLevel, pose, localHit);
            if (bodyHit.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
                // Distances are measured from the world start to the world hit location, so hits
                // on differently posed bodies compare directly; on a tie the earlier candidate
                // stays.
                if (nearestUncertain == null || distanceSq(start, bodyHit) < distanceSq(start, nearestUncertain)) {
                    nearestUncertain = bodyHit;
                }
            } else if (nearestHit == null || distanceSq(start, bodyHit) < distanceSq(start, nearestHit)) {
                nearestHit = bodyHit;
            }
        }

        // Empty only when no candidate produced a hit of either kind.
        return Optional.ofNullable(nearestHit != null ? nearestHit : nearestUncertain);
    }

    /**
     * Copies the caller's options but swaps in the plot block source and WORLD_ONLY targeting. It
     * also sets a resolver that resolves no bodies, so the inner traversal cannot re-enter this
     * resolver.
     */
    private static RaycastOptions localOptions(
            final RaycastOptions options,
            final ServerSubLevel subLevel,
            final Segment segment
    ) {
        return RaycastOptions.builder(options)
                .blockSource(new BodyLocalBlockSource(subLevel))
                .targetMode(RaycastTargetMode.WORLD_ONLY)
                .bodyResolver(RaycastBodyResolvers.none())
                .maxSteps(bodyLocalMaxSteps(options, segment))
                .build();
    }

    /**
     * Step budget is the Manhattan length of the clipped segment rounded up, plus 4, and never
     * below the caller's budget. Example: delta (3.2, -1.5, 0) gives ceil(4.7)+4 = 9; with
     * options.maxSteps() of 64 the result is 64. NaN or huge lengths return Integer.MAX_VALUE
     * before the int cast.
     */
    private static int bodyLocalMaxSteps(final RaycastOptions options, final Segment segment) {
        final Vec3 delta = segment.end().subtract(segment.start());
        final double required = Math.ceil(Math.abs(delta.x) + Math.abs(delta.y) + Math.abs(delta.z)) + 4.0;
        if (!Double.isFinite(required) || required > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return Math.max(options.maxSteps(), Math.max(1, (int) required));
    }

    private static Pose3dc pose(final ServerLevel level, final ServerSubLevel subLevel) {
        // A pose supplied by the level extension takes precedence over the sub-level's logical
        // pose.
        if (level instanceof final LevelPoseProviderExtension extension) {
            return extension.sable$getPose(subLevel);
        }
        return subLevel.logicalPose();
    }

    private static ShaolibBlockHitResult toBodyHit(
            final ServerSubLevel subLevel,
            final Pose3dc pose,
            final ShaolibBlockHitResult localHit
    ) {
        final Vec3 localLocation = localHit.getLocation();
        final Vec3 localNormal = localHit.localNormal();
        // The location is transformed as a point and the normal as a direction. The normal is then
        // renormalized and snapped to the nearest axis Direction for the vanilla hit fields.
        final Vec3 worldLocation = JOMLConversion.toMojang(pose.transformPosition(JOMLConversion.toJOML(localLocation), new Vector3d()));
        final Vec3 worldNormal = JOMLConversion.toMojang(pose.transformNormal(JOMLConversion.toJOML(localNormal), new Vector3d())).normalize();
        final Direction worldDirection = Direction.getNearest(worldNormal.x, worldNormal.y, worldNormal.z);
        final BlockPos worldBlockPos = BlockPos.containing(worldLocation);

        // Definite hits are relabelled as body hits; other hit types keep the source the local
        // traversal reported.
        final RaycastHitSource hitSource = localHit.shaolibType() == ShaolibHitResultType.HIT
                ? RaycastHitSource.BODY
                : localHit.hitSource();

        // The result carries both frames: world location and normal, plus the untouched local
        // location, direction, block position and normal.
        return ShaolibBlockHitResult.builder(worldLocation, worldDirection, worldBlockPos)
                .inside(localHit.isInside())
                .shaolibType(localHit.shaolibType())
                .hitSource(hitSource)
                .blockSourceMode(localHit.blockSourceMode())
                .body(RaycastBodyType.SABLE_SUBLEVEL, BODY_KIND, subLevel.getUniqueId())
                .world(worldLocation, worldNormal)
                .local(localLocation, localHit.localDirection(), localHit.localBlockPos(), localNormal)
                .exactShape(localHit.exactShape())
                .availability(localHit.availability())
                .freshness(localHit.freshness())
                .querySource(localHit.querySource())
                .summary(localHit.summary())
                .steps(localHit.steps())
                .build();
    }

    private static double distanceSq(final Vec3 start, final ShaolibBlockHitResult hit) {
        return start.distanceToSqr(hit.getLocation());
    }

    /**
     * Slab clipping of the segment parameter t, starting from [0, 1]. Each axis narrows the range
     * to where the segment lies inside the box, and an inverted box returns empty. The max edges
     * get +1 because a block at coordinate max fills up to max+1. Example: x from -2 to 8 against
     * blocks 0..3 gives t in [0.2, 0.6], so x runs 0 to 4.
     */
    private static Optional<Segment> clipToBounds(final Vec3 start, final Vec3 end, final BoundingBox3ic bounds) {
        if (bounds.maxX() < bounds.minX() || bounds.maxY() < bounds.minY() || bounds.maxZ() < bounds.minZ()) {
            return Optional.empty();
        }

        final Vec3 delta = end.subtract(start);
        double lower = 0.0D;
        double upper = 1.0D;

        // One array carries the narrowing range through all three axes in turn.
        final double[] range = {lower, upper};
        if (!clipAxis(start.x, delta.x, bounds.minX(), bounds.maxX() + 1.0D, range)
                || !clipAxis(start.y, delta.y, bounds.minY(), bounds.maxY() + 1.0D, range)
                || !clipAxis(start.z, delta.z, bounds.minZ(), bounds.maxZ() + 1.0D, range)) {
            return Optional.empty();
        }

        lower = range[0];
        upper = range[1];
        return Optional.of(new Segment(pointOnLine(start, delta, lower), pointOnLine(start, delta, upper)));
    }

    /**
     * A zero delta means the segment runs parallel to this slab, so it passes only if start lies
     * between min and max. Otherwise the entry and exit t are computed, swapped for negative
     * deltas, and intersected with the range; false means the range became empty.
     */
    private static boolean clipAxis(final double start, final double delta, final double min, final double max, final double[] range) {
        if (delta == 0.0D) {
            return start >= min && start <= max;
        }

        double near = (min - start) / delta;
        double far = (max - start) / delta;
        if (near > far) {
            final double swap = near;
            near = far;
            far = swap;
        }

        range[0] = Math.max(range[0], near);
        range[1] = Math.min(range[1], far);
        return range[0] <= range[1];
    }

    private static Vec3 pointOnLine(final Vec3 start, final Vec3 delta, final double t) {
        return new Vec3(start.x + delta.x * t, start.y + delta.y * t, start.z + delta.z * t);
    }

    /**
     * Block source for the local traversal that reads blocks only from the sub-level's plot chunks
     * and reports everything else as air.
     */
    private record BodyLocalBlockSource(ServerSubLevel subLevel) implements RaycastBlockSource {
        private BodyLocalBlockSource {
            Objects.requireNonNull(subLevel, "subLevel");
        }

        @Override
        public RaycastBlockSourceMode mode() {
            return RaycastBlockSourceMode.CUSTOM;
        }

        @Override
        public RaycastBlockSample sample(
                final ServerLevel level,
                final BlockPos pos,
                final ClipContext context,
                final RaycastOptions options
        ) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(pos, "pos");
            Objects.requireNonNull(context, "context");

            final LevelPlot plot = subLevel.getPlot();
            // Outside the plot box, and wherever the chunk holder or its chunk is absent, the
            // position reads as air instead of failing.
            if (!contains(plot.getBoundingBox(), pos)) {
                return air();
            }

            // The chunk lookup converts the chunk position to plot-relative form, while the block
            // read below uses the position as given.
            final PlotChunkHolder holder = plot.getChunkHolder(plot.toLocal(new ChunkPos(pos)));
            if (holder == null) {
                return air();
            }
            final LevelChunk chunk = holder.getChunk();
            if (chunk == null) {
                return air();
            }

            final BlockState state = chunk.getBlockState(pos);
            // The caller's air predicate runs before any shape work, so blocks it marks as air
            // skip shape lookups.
            if (options.treatsBlockAsAir(state)) {
                return air();
            }
            final FluidState fluid = state.getFluidState();
            // The clip context picks the block and fluid shapes, so its block and fluid modes
            // still apply inside the body.
            return RaycastBlockSample.live(
                    BlockSummary.fromBlockState(state),
                    context.getBlockShape(state, level, pos),
                    context.getFluidShape(fluid, level, pos),
                    mode()
            );
        }

        private static boolean contains(final BoundingBox3ic bounds, final BlockPos pos) {
            // Inclusive on both ends, and false for any inverted box.
            return bounds.maxX() >= bounds.minX() && bounds.maxY() >= bounds.minY() && bounds.maxZ() >= bounds.minZ()
                    && pos.getX() >= bounds.minX() && pos.getX() <= bounds.maxX()
                    && pos.getY() >= bounds.minY() && pos.getY() <= bounds.maxY()
                    && pos.getZ() >= bounds.minZ() && pos.getZ() <= bounds.maxZ();
        }

        private static RaycastBlockSample air() {
            // Tagged CUSTOM to match mode().
            return RaycastBlockSample.liveAir(RaycastBlockSourceMode.CUSTOM);
        }
    }

    /**
     * Endpoints of the clipped segment in plot-local coordinates.
     */
    private record Segment(Vec3 start, Vec3 end) {
        private Segment {
            Objects.requireNonNull(start, "start");
            Objects.requireNonNull(end, "end");
        }
    }
}
