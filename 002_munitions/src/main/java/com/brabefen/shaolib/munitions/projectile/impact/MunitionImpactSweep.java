/*
 * Advances a projectile through one movement step as a chain of segments, stopping early when a
 * handler refuses or the path ends. Each pass puts the projectile at the segment start and offers
 * the segment to the clip handler. It then casts a live block clip and delivers entity hits up to
 * the block, or up to the segment end if no block was hit. Finally it resolves the block impact
 * and lets the impact handler decide whether to go on. After an impact, the next segment starts
 * wherever the resolver, post-impact step and handler left the projectile, covering the unused
 * share of the step along its new velocity. Entity hit options carry the ids of hit entities into
 * later segments, and every overload funnels into the full sweep.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.entity.ProjectileEntityHitOptions;
import com.brabefen.shaolib.api.projectile.entity.ProjectileEntityHitQueries;
import com.brabefen.shaolib.api.projectile.entity.ShaolibEntityHitResult;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.munitions.config.properties.CbcLikeMunitionProperties;
import com.brabefen.shaolib.munitions.fuze.FuzedMunitionState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Moves a projectile along one tick's path, handling block impacts one after another. Entity hits
 * of each segment are handled before the block that ends it.
 */
public final class MunitionImpactSweep {
    /**
     * Caps how many segments one sweep may process; if every pass ends in a continued block
     * impact, the sweep requests a motion sync and reports halted.
     */
    private static final int MAX_ITERATIONS = 100;
    /**
     * Segments shorter than 1.0E-4 units, the square root of this value, end the sweep as clear at
     * the segment start.
     */
    private static final double MIN_SEGMENT_LENGTH_SQR = 1.0E-8;

    private MunitionImpactSweep() {
    }

    /**
     * Entity hits are disabled and the entity handler always continues; the broad and narrow
     * phase, cache policy and resolver come from the next overload.
     */
    public static <S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> Result sweep(
        ProjectileServerContext<S> context,
        Vec3 start,
        Vec3 end,
        Vec3 velocity,
        CbcLikeMunitionProperties properties,
        ProjectileChunkLoadPolicy loadPolicy,
        ClipHandler<S> clipHandler,
        ImpactHandler<S> impactHandler
    ) {
        return sweep(
            context,
            start,
            end,
            velocity,
            properties,
            loadPolicy,
            ProjectileEntityHitOptions.disabled(),
            clipHandler,
            impactHandler,
            (entityContext, hit, hitVelocity) -> true
        );
    }

    /**
     * Uses the pipeline's default broad and narrow phase, the CACHE_HIT_ONLY cache policy and the
     * pipeline's own block impact resolver.
     */
    public static <S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> Result sweep(
        ProjectileServerContext<S> context,
        Vec3 start,
        Vec3 end,
        Vec3 velocity,
        CbcLikeMunitionProperties properties,
        ProjectileChunkLoadPolicy loadPolicy,
        ProjectileEntityHitOptions entityHitOptions,
        ClipHandler<S> clipHandler,
        ImpactHandler<S> impactHandler,
        EntityImpactHandler<S> entityImpactHandler
    ) {
        return sweep(
            context,
            start,
            end,
            velocity,
            properties,
            loadPolicy,
            entityHitOptions,
            clipHandler,
            impactHandler,
            entityImpactHandler,
            MunitionImpactPipeline.DEFAULT_BROAD_PHASE,
            MunitionImpactPipeline.DEFAULT_NARROW_PHASE,
            CacheImpactResolutionPolicy.CACHE_HIT_ONLY,
            MunitionImpactPipeline::resolveBlockImpact
        );
    }

    /**
     * Takes a custom block impact resolver but keeps the default raycast options and
     * CACHE_HIT_ONLY.
     */
    public static <S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> Result sweep(
        ProjectileServerContext<S> context,
        Vec3 start,
        Vec3 end,
        Vec3 velocity,
        CbcLikeMunitionProperties properties,
        ProjectileChunkLoadPolicy loadPolicy,
        ProjectileEntityHitOptions entityHitOptions,
        ClipHandler<S> clipHandler,
        ImpactHandler<S> impactHandler,
        EntityImpactHandler<S> entityImpactHandler,
        BlockImpactResolver<S> blockImpactResolver
    ) {
        return sweep(
            context,
            start,
            end,
            velocity,
            properties,
            loadPolicy,
            entityHitOptions,
            clipHandler,
            impactHandler,
            entityImpactHandler,
            MunitionImpactPipeline.DEFAULT_BROAD_PHASE,
            MunitionImpactPipeline.DEFAULT_NARROW_PHASE,
            CacheImpactResolutionPolicy.CACHE_HIT_ONLY,
            blockImpactResolver
        );
    }

    /**
     * Takes custom raycast options but keeps CACHE_HIT_ONLY and the pipeline resolver.
     */
    public static <S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> Result sweep(
        ProjectileServerContext<S> context,
        Vec3 start,
        Vec3 end,
        Vec3 velocity,
        CbcLikeMunitionProperties properties,
        ProjectileChunkLoadPolicy loadPolicy,
        ProjectileEntityHitOptions entityHitOptions,
        ClipHandler<S> clipHandler,
        ImpactHandler<S> impactHandler,
        EntityImpactHandler<S> entityImpactHandler,
        RaycastOptions broadPhase,
        RaycastOptions narrowPhase
    ) {
        return sweep(
            context,
            start,
            end,
            velocity,
            properties,
            loadPolicy,
            entityHitOptions,
            clipHandler,
            impactHandler,
            entityImpactHandler,
            broadPhase,
            narrowPhase,
            CacheImpactResolutionPolicy.CACHE_HIT_ONLY,
            MunitionImpactPipeline::resolveBlockImpact
        );
    }

    /**
     * Takes a custom cache policy and resolver with the default raycast options.
     */
    public static <S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> Result sweep(
        ProjectileServerContext<S> context,
        Vec3 start,
        Vec3 end,
        Vec3 velocity,
        CbcLikeMunitionProperties properties,
        ProjectileChunkLoadPolicy loadPolicy,
        ProjectileEntityHitOptions entityHitOptions,
        ClipHandler<S> clipHandler,
        ImpactHandler<S> impactHandler,
        EntityImpactHandler<S> entityImpactHandler,
        CacheImpactResolutionPolicy cacheResolutionPolicy,
        BlockImpactResolver<S> blockImpactResolver
    ) {
        return sweep(
            context,
            start,
            end,
            velocity,
            properties,
            loadPolicy,
            entityHitOptions,
            clipHandler,
            impactHandler,
            entityImpactHandler,
            MunitionImpactPipeline.DEFAULT_BROAD_PHASE,
            MunitionImpactPipeline.DEFAULT_NARROW_PHASE,
            cacheResolutionPolicy,
            blockImpactResolver
        );
    }

    /**
     * Every argument must be non-null or a NullPointerException is thrown. The projectile's
     * position and velocity are overwritten as segments advance. A clear result carries the final
     * position and velocity; a halted result carries zero vectors.
     */
    public static <S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> Result sweep(
        ProjectileServerContext<S> context,
        Vec3 start,
        Vec3 end,
        Vec3 velocity,
        CbcLikeMunitionProperties properties,
        ProjectileChunkLoadPolicy loadPolicy,
        ProjectileEntityHitOptions entityHitOptions,
        ClipHandler<S> clipHandler,
        ImpactHandler<S> impactHandler,
        EntityImpactHandler<S> entityImpactHandler,
        RaycastOptions broadPhase,
        RaycastOptions narrowPhase,
        CacheImpactResolutionPolicy cacheResolutionPolicy,
        BlockImpactResolver<S> blockImpactResolver
    ) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(velocity, "velocity");
        Objects.requireNonNull(properties, "properties");
        Objects.requireNonNull(loadPolicy, "loadPolicy");
        Objects.requireNonNull(entityHitOptions, "entityHitOptions");
        Objects.requireNonNull(clipHandler, "clipHandler");
        Objects.requireNonNull(impactHandler, "impactHandler");
        Objects.requireNonNull(entityImpactHandler, "entityImpactHandler");
        Objects.requireNonNull(broadPhase, "broadPhase");
        Objects.requireNonNull(narrowPhase, "narrowPhase");
        Objects.requireNonNull(cacheResolutionPolicy, "cacheResolutionPolicy");
        Objects.requireNonNull(blockImpactResolver, "blockImpactResolver");
        ProjectileInstance projectile = context.projectile();
        Vec3 segmentStart = start;
        Vec3 segmentEnd = end;
        Vec3 segmentVelocity = velocity;
        // Share of the original step still to travel. For example, a hit 40% along the first
        // segment leaves 0.6, and the next segment is position plus velocity times 0.6. A hit
        // halfway along that leaves 0.3. Only the first segment uses the given end; later ends are
        // built from velocity, so end is expected to lie near start plus velocity.
        double remainingScale = 1.0;
        ProjectileEntityHitOptions currentEntityHitOptions = entityHitOptions;
        // A LinkedHashMap keeps hits in query order, and putIfAbsent keeps only the first hit per
        // entity id.
        Map<UUID, ShaolibEntityHitResult> entityHits = new LinkedHashMap<>();
        Result result = null;

        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            // Re-syncs the projectile with the segment so the clip handler and raycast see the
            // segment's starting state.
            projectile.setPosition(segmentStart);
            projectile.setVelocity(segmentVelocity);
            if (segmentStart.distanceToSqr(segmentEnd) < MIN_SEGMENT_LENGTH_SQR) {
                result = Result.clear(segmentStart, segmentVelocity);
                break;
            }

            // A clip handler returning true stops the sweep before any raycast or entity query.
            if (clipHandler.onClip(context, segmentStart, segmentEnd)) {
                result = Result.halted();
                break;
            }

            MunitionImpactPipeline.LiveClip clip = MunitionImpactPipeline.liveClip(
                context,
                segmentStart,
                segmentEnd,
                broadPhase,
                narrowPhase,
                loadPolicy,
                cacheResolutionPolicy
            );
            // When no live answer is available, the projectile jumps to the segment end without
            // entity hits or block resolution and is reported as clear.
            if (clip.status() == MunitionImpactPipeline.LiveClipStatus.LIVE_UNAVAILABLE
                || clip.status() == MunitionImpactPipeline.LiveClipStatus.UNCERTAIN) {
                projectile.setPosition(segmentEnd);
                projectile.setVelocity(segmentVelocity);
                result = Result.clear(segmentEnd, segmentVelocity);
                break;
            }

            Vec3 entityClipEnd = entityClipEnd(segmentEnd, clip);
            currentEntityHitOptions = collectEntityHits(
                context,
                segmentStart,
                entityClipEnd,
                currentEntityHitOptions,
                entityHits
            );
            // Entities in front of the block are hit first, so a refusal halts before the block.
            if (!processEntityHits(context, entityHits, entityImpactHandler)) {
                // Returns at once, skipping the motion sync done when iterations run out.
                return Result.halted();
            }
            // Hits are cleared after delivery so the next segment's map starts empty.
            entityHits.clear();

            if (clip.status() == MunitionImpactPipeline.LiveClipStatus.MISS) {
                projectile.setPosition(segmentEnd);
                projectile.setVelocity(segmentVelocity);
                result = Result.clear(segmentEnd, segmentVelocity);
                break;
            }

            // Any status other than the three handled above must carry a hit; otherwise
            // orElseThrow throws.
            ShaolibBlockHitResult hit = clip.hit().orElseThrow();
            // Restores the segment's starting state so the resolver sees the pre-impact motion
            // even if entity handlers changed it.
            projectile.setPosition(segmentStart);
            projectile.setVelocity(segmentVelocity);
            MunitionImpactOutcome outcome = blockImpactResolver.resolve(context, hit, properties);
            MunitionImpactPipeline.postBlockImpact(context, outcome);
            boolean continueSweep = impactHandler.onImpact(context, outcome);
            if (!continueSweep) {
                result = Result.halted();
                break;
            }

            double usedFraction = usedFraction(segmentStart, segmentEnd, hit.worldLocation());
            remainingScale *= Math.max(0.0, 1.0 - usedFraction);
            // The next segment starts from wherever the resolver, postBlockImpact and the impact
            // handler left the projectile. If the scale has reached zero, the next pass ends on
            // the minimum-length check.
            segmentStart = projectile.position();
            segmentVelocity = projectile.velocity();
            segmentEnd = segmentStart.add(segmentVelocity.scale(remainingScale));
        }

        // Only reached when MAX_ITERATIONS passes all ended in continued block impacts.
        if (result == null) {
            context.runtime().requestMotionSync();
            result = Result.halted();
        }

        return result;
    }

    /**
     * Queries every entity along start to end with the given options and records each one not
     * already in the map. It returns the options extended, via ignoring, with every hit id, so the
     * caller's later segments skip entities already reported.
     */
    private static <S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> ProjectileEntityHitOptions collectEntityHits(
        ProjectileServerContext<S> context,
        Vec3 start,
        Vec3 end,
        ProjectileEntityHitOptions options,
        Map<UUID, ShaolibEntityHitResult> entityHits
    ) {
        ProjectileEntityHitOptions currentOptions = options;
        for (ShaolibEntityHitResult hit : ProjectileEntityHitQueries.allEntities(context.level(), start, end, options)) {
            entityHits.putIfAbsent(hit.entityId(), hit);
            currentOptions = currentOptions.ignoring(hit.entityId());
        }
        return currentOptions;
    }

    /**
     * Delivers hits in the map's insertion order, running postEntityHit before each handler call.
     * It returns false at the first handler refusal, leaving later hits undelivered.
     */
    private static <S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> boolean processEntityHits(
        ProjectileServerContext<S> context,
        Map<UUID, ShaolibEntityHitResult> entityHits,
        EntityImpactHandler<S> entityImpactHandler
    ) {
        // Every entity hit of a segment uses the projectile's velocity and mass at its start.
        Vec3 hitVelocity = context.projectile().velocity();
        double hitMass = context.state().durabilityMass();
        for (ShaolibEntityHitResult hit : entityHits.values()) {
            MunitionImpactPipeline.postEntityHit(context, hit, hitVelocity, hitMass);
            if (!entityImpactHandler.onEntityImpact(context, hit, hitVelocity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Limits the entity query to the block hit point on LIVE_HIT, so entities behind the block are
     * not hit in this segment.
     */
    private static Vec3 entityClipEnd(Vec3 segmentEnd, MunitionImpactPipeline.LiveClip blockClip) {
        return blockClip.status() == MunitionImpactPipeline.LiveClipStatus.LIVE_HIT
            ? blockClip.hit().orElseThrow().worldLocation()
            : segmentEnd;
    }

    /**
     * Distance to the hit over segment length, clamped to 0..1. For example, start (0,0,0), end
     * (10,0,0) and hit (4,0,0) give 0.4. A segment of length 1.0E-8 or less counts as fully used,
     * which drives the remaining scale to zero.
     */
    private static double usedFraction(Vec3 start, Vec3 end, Vec3 hit) {
        double length = start.distanceTo(end);
        if (length <= 1.0E-8) {
            return 1.0;
        }
        return Math.clamp(start.distanceTo(hit) / length, 0.0, 1.0);
    }

    /**
     * Returning true halts the sweep for that segment.
     */
    @FunctionalInterface
    public interface ClipHandler<S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> {
        boolean onClip(ProjectileServerContext<S> context, Vec3 start, Vec3 end);
    }

    /**
     * Returning false halts the sweep. Any change it makes to the projectile's position or
     * velocity shapes the next segment.
     */
    @FunctionalInterface
    public interface ImpactHandler<S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> {
        boolean onImpact(ProjectileServerContext<S> context, MunitionImpactOutcome outcome);
    }

    /**
     * Returning false halts the sweep before the segment's block impact is resolved.
     */
    @FunctionalInterface
    public interface EntityImpactHandler<S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> {
        boolean onEntityImpact(ProjectileServerContext<S> context, ShaolibEntityHitResult hit, Vec3 hitVelocity);
    }

    /**
     * Produces the outcome of one block hit, which is passed to postBlockImpact and then to the
     * impact handler.
     */
    @FunctionalInterface
    public interface BlockImpactResolver<S extends FuzedMunitionState & PenetratingMunitionState & DurabilityMassMunitionState> {
        MunitionImpactOutcome resolve(ProjectileServerContext<S> context, ShaolibBlockHitResult hit, CbcLikeMunitionProperties properties);
    }

    /**
     * stopped is true only for halted results, whose position and velocity are zero vectors. Read
     * finalPosition and finalVelocity only when stopped is false.
     */
    public record Result(boolean stopped, Vec3 finalPosition, Vec3 finalVelocity) {
        public Result {
            finalPosition = Objects.requireNonNull(finalPosition, "finalPosition");
            finalVelocity = Objects.requireNonNull(finalVelocity, "finalVelocity");
        }

        public static Result clear(Vec3 finalPosition, Vec3 finalVelocity) {
            return new Result(false, finalPosition, finalVelocity);
        }

        public static Result halted() {
            return new Result(true, Vec3.ZERO, Vec3.ZERO);
        }
    }
}
