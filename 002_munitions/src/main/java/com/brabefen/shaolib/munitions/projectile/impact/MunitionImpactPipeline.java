/*
 * Casts a munition's flight segment against blocks in two stages, then publishes the hit events.
 * liveClip first casts a broad ray that may read cached blocks. A sweep availability policy, built
 * from config, then prefetches missing cache and decides whether to trust the broad hit. It also
 * decides whether to load live chunks for a narrow live-only ray, and the outcome is folded into a
 * LiveClip status. broadThenNarrow reduces that status to an Optional, resolveBlockImpact hands a
 * hit to the penetration model, and the post methods turn results into ProjectileHitEvents posted
 * through ProjectileEvents.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

import com.brabefen.shaolib.api.block.BlockMassSnapshot;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.entity.ShaolibEntityHitResult;
import com.brabefen.shaolib.api.projectile.event.ProjectileEvents;
import com.brabefen.shaolib.api.projectile.event.ProjectileHitEvent;
import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastBlockTags;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.RaycastUncertaintyPolicy;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.compat.sable.SableBodyResolver;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.ShaolibMunitionsConfigs;
import com.brabefen.shaolib.munitions.config.properties.CbcLikeMunitionProperties;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class MunitionImpactPipeline {
    /**
     * Broad-phase defaults: live-or-cache block source, fluids included, stop-as-uncertain policy,
     * Sable body resolution, world and body targets, capped at 512 steps. liveClip passes these
     * through the availability policy's broadPhaseOptions before casting, so the policy may adjust
     * them.
     */
    public static final RaycastOptions DEFAULT_BROAD_PHASE = RaycastOptions.builder()
            .blockSource(RaycastBlockSources.liveOrCache())
            .includeFluids(true)
            .uncertaintyPolicy(RaycastUncertaintyPolicy.STOP_AS_UNCERTAIN)
            .bodyResolver(SableBodyResolver.INSTANCE)
            .targetMode(RaycastTargetMode.WORLD_AND_BODY)
            .maxSteps(512)
            .build();
    /**
     * Narrow-phase defaults read live blocks only and skip blocks tagged
     * PROJECTILE_RAYCAST_IGNORED, which the broad phase does not skip. A broad hit on such a block
     * can therefore turn into a narrow miss. Unlike the broad options, these are used exactly as
     * given.
     */
    public static final RaycastOptions DEFAULT_NARROW_PHASE = RaycastOptions.builder()
            .blockSource(RaycastBlockSources.liveOnly())
            .ignoreBlockTag(RaycastBlockTags.PROJECTILE_RAYCAST_IGNORED)
            .includeFluids(true)
            .uncertaintyPolicy(RaycastUncertaintyPolicy.STOP_AS_UNCERTAIN)
            .bodyResolver(SableBodyResolver.INSTANCE)
            .targetMode(RaycastTargetMode.WORLD_AND_BODY)
            .maxSteps(512)
            .build();

    private MunitionImpactPipeline() {
    }

    /**
     * Varargs form; List.of throws NullPointerException if any id is null.
     */
    public static RaycastOptions withIgnoringBodies(RaycastOptions options, UUID... bodyIds) {
        return withIgnoringBodies(options, List.of(bodyIds));
    }

    /**
     * Rebuilds the options from a builder seeded with the given options, adding the listed body
     * ids to ignore.
     */
    public static RaycastOptions withIgnoringBodies(RaycastOptions options, Collection<UUID> bodyIds) {
        return RaycastOptions.builder(options)
                .ignoreBodies(bodyIds)
                .build();
    }

    /**
     * Uses both default phases and CACHE_HIT_ONLY.
     */
    public static Optional<ShaolibBlockHitResult> broadThenNarrow(ProjectileServerContext<?> context, Vec3 start, Vec3 end, ProjectileChunkLoadPolicy loadPolicy) {
        return broadThenNarrow(context, start, end, DEFAULT_BROAD_PHASE, DEFAULT_NARROW_PHASE, loadPolicy, CacheImpactResolutionPolicy.CACHE_HIT_ONLY);
    }

    public static Optional<ShaolibBlockHitResult> broadThenNarrow(ProjectileServerContext<?> context, Vec3 start, Vec3 end, RaycastOptions broadPhase, RaycastOptions narrowPhase, ProjectileChunkLoadPolicy loadPolicy) {
        return broadThenNarrow(context, start, end, broadPhase, narrowPhase, loadPolicy, CacheImpactResolutionPolicy.CACHE_HIT_ONLY);
    }

    /**
     * Only LIVE_HIT yields a value, so MISS, UNCERTAIN and LIVE_UNAVAILABLE all come back empty.
     * Callers that must tell uncertainty or unloaded chunks apart from a real miss should call
     * liveClip instead.
     */
    public static Optional<ShaolibBlockHitResult> broadThenNarrow(ProjectileServerContext<?> context, Vec3 start, Vec3 end, RaycastOptions broadPhase, RaycastOptions narrowPhase, ProjectileChunkLoadPolicy loadPolicy, CacheImpactResolutionPolicy cacheResolutionPolicy) {
        LiveClip clip = liveClip(context, start, end, broadPhase, narrowPhase, loadPolicy, cacheResolutionPolicy);
        return clip.status() == LiveClipStatus.LIVE_HIT ? clip.hit() : Optional.empty();
    }

    /**
     * Uses both default phases and CACHE_HIT_ONLY.
     */
    public static LiveClip liveClip(ProjectileServerContext<?> context, Vec3 start, Vec3 end, ProjectileChunkLoadPolicy loadPolicy) {
        return liveClip(context, start, end, DEFAULT_BROAD_PHASE, DEFAULT_NARROW_PHASE, loadPolicy, CacheImpactResolutionPolicy.CACHE_HIT_ONLY);
    }

    /**
     * Uses both default phases with the given cache policy.
     */
    public static LiveClip liveClip(ProjectileServerContext<?> context, Vec3 start, Vec3 end, ProjectileChunkLoadPolicy loadPolicy, CacheImpactResolutionPolicy cacheResolutionPolicy) {
        return liveClip(context, start, end, DEFAULT_BROAD_PHASE, DEFAULT_NARROW_PHASE, loadPolicy, cacheResolutionPolicy);
    }

    /**
     * Uses the given phases with CACHE_HIT_ONLY.
     */
    public static LiveClip liveClip(ProjectileServerContext<?> context, Vec3 start, Vec3 end, RaycastOptions broadPhase, RaycastOptions narrowPhase, ProjectileChunkLoadPolicy loadPolicy) {
        return liveClip(context, start, end, broadPhase, narrowPhase, loadPolicy, CacheImpactResolutionPolicy.CACHE_HIT_ONLY);
    }

    /**
     * The policies are checked before any raycast, so a null fails fast. The availability policy
     * is rebuilt from config on every call, so config changes apply to the next sweep.
     */
    public static LiveClip liveClip(ProjectileServerContext<?> context, Vec3 start, Vec3 end, RaycastOptions broadPhase, RaycastOptions narrowPhase, ProjectileChunkLoadPolicy loadPolicy, CacheImpactResolutionPolicy cacheResolutionPolicy) {
        Objects.requireNonNull(loadPolicy, "loadPolicy");
        Objects.requireNonNull(cacheResolutionPolicy, "cacheResolutionPolicy");
        MunitionSweepAvailabilityPolicy availabilityPolicy = MunitionSweepAvailabilityPolicy.fromConfig();
        ShaolibBlockHitResult broad = context.world().raycast(start, end, availabilityPolicy.broadPhaseOptions(broadPhase));
        // Prefetching runs after every broad cast, whatever the result type.
        availabilityPolicy.prefetchMissingCache(context, broad);
        logClip(context, "broad", broad, "loadPolicy=" + loadPolicy + ",cachePolicy=" + cacheResolutionPolicy);
        // On a broad miss, the narrow pass runs only if the policy asks for it; otherwise the miss
        // stands.
        if (broad.shaolibType() == ShaolibHitResultType.MISS) {
            return availabilityPolicy.shouldRunNarrowPhase(broad)
                    ? narrowOrUnavailable(context, start, end, broad, narrowPhase, loadPolicy, availabilityPolicy)
                    : LiveClip.miss();
        }

        // A broad hit the policy accepts as real skips both live chunk loading and the narrow
        // pass.
        if (availabilityPolicy.acceptsBroadHitAsReal(broad)) {
            logClip(context, "broad-decision", broad, "decision=accept-broad-hit-as-real");
            return LiveClip.hit(broad);
        }

        // Without a narrow pass the broad result is reported as-is, unless the policy asks to resolve cache hits live
        if (!availabilityPolicy.shouldRunNarrowPhase(broad) && cacheResolutionPolicy != CacheImpactResolutionPolicy.CACHE_HIT_OR_UNCERTAIN) {
            logClip(context, "broad-decision", broad, "decision=return-without-narrow");
            // The broad type here is UNCERTAIN or HIT. UNCERTAIN stays uncertain, while a HIT the
            // policy did not accept is reported as LIVE_UNAVAILABLE rather than as a hit.
            return broad.shaolibType() == ShaolibHitResultType.UNCERTAIN
                    ? LiveClip.uncertain(broad)
                    : LiveClip.unavailable(broad);
        }
        // Reached when the policy wants a narrow pass, or when CACHE_HIT_OR_UNCERTAIN forces one.
        return narrowOrUnavailable(context, start, end, broad, narrowPhase, loadPolicy, availabilityPolicy);
    }

    /**
     * Asks the policy to make live chunks available under loadPolicy. If they are not available,
     * the broad result decides the status; otherwise a fresh live-only ray decides it.
     */
    private static LiveClip narrowOrUnavailable(ProjectileServerContext<?> context, Vec3 start, Vec3 end, ShaolibBlockHitResult broad, RaycastOptions narrowPhase, ProjectileChunkLoadPolicy loadPolicy, MunitionSweepAvailabilityPolicy availabilityPolicy) {
        boolean liveAvailable = availabilityPolicy.ensureLiveChunksForNarrow(context, broad, loadPolicy);
        logClip(context, "load", broad, "liveAvailable=" + liveAvailable);
        if (!liveAvailable) {
            // A broad MISS that reaches here without live chunks is reported as LIVE_UNAVAILABLE,
            // carrying the miss result.
            return broad.shaolibType() == ShaolibHitResultType.UNCERTAIN ? LiveClip.uncertain(broad) : LiveClip.unavailable(broad);
        }
        ShaolibBlockHitResult narrow = context.world().raycast(start, end, narrowPhase);
        logClip(context, "narrow", narrow, "liveAvailable=true");
        // The narrow result fully replaces the broad one. The switch covers all three result
        // types, and a narrow MISS drops the hit data.
        return switch (narrow.shaolibType()) {
            case MISS -> LiveClip.miss();
            case UNCERTAIN -> LiveClip.uncertain(narrow);
            case HIT -> LiveClip.hit(narrow);
        };
    }

    /**
     * Verbose sweep logging is gated per call by the server debug flag. Returning first means the
     * message arguments are only evaluated when logging is on.
     */
    private static void logClip(ProjectileServerContext<?> context, String stage, ShaolibBlockHitResult hit, String extra) {
        if (!ShaolibMunitionsConfigs.SERVER.debug.impactSweepVerbose()) {
            return;
        }
        ShaolibMunitions.LOGGER.info(
                "[Shaolib-Munitions][impact-sweep] projectile={} type={} stage={} result={} block={} world={} source={} freshness={} availability={} cacheApprox={} body={} steps={} {}",
                context.projectile().id(),
                context.projectile().type().id(),
                stage,
                hit.shaolibType(),
                hit.getBlockPos().toShortString(),
                hit.worldLocation(),
                hit.querySource(),
                hit.freshness(),
                hit.availability(),
                hit.isCacheApproximation(),
                hit.bodyId().map(UUID::toString).orElse("none"),
                hit.steps(),
                extra
        );
    }

    /**
     * The type bound requires the projectile state to carry both penetration and durability-mass
     * data. The hit and properties are passed unchanged to CbcLikePenetrationModel.
     */
    public static <S extends ProjectileServerState & PenetratingMunitionState & DurabilityMassMunitionState> MunitionImpactOutcome resolveBlockImpact(
            ProjectileServerContext<S> context,
            ShaolibBlockHitResult hit,
            CbcLikeMunitionProperties properties
    ) {
        return CbcLikePenetrationModel.resolve(context, hit, properties);
    }

    /**
     * Unpacks a resolved outcome, forwards its destroyed-block snapshot, and maps its kinematics
     * to the event's ImpactResult.
     */
    public static void postBlockImpact(ProjectileServerContext<?> context, MunitionImpactOutcome outcome) {
        postBlockHit(
                context,
                outcome.hit(),
                outcome.impactVelocity(),
                outcome.impactMass(),
                outcome.destroyedBlockSnapshot(),
                toImpactResult(outcome.kinematics())
        );
    }

    /**
     * Posts a block hit with no destroyed-block snapshot.
     */
    public static void postBlockHit(
            ProjectileServerContext<?> context,
            ShaolibBlockHitResult hit,
            Vec3 impactVelocity,
            double impactMass,
            ProjectileHitEvent.ImpactResult impactResult
    ) {
        postBlockHit(context, hit, impactVelocity, impactMass, Optional.empty(), impactResult);
    }

    /**
     * The event kind follows isBodyHit: BODY_BLOCK for a hit on a body, WORLD_BLOCK otherwise.
     * Both local and world locations come from the hit, so body hits keep their body-local
     * position.
     */
    public static void postBlockHit(
            ProjectileServerContext<?> context,
            ShaolibBlockHitResult hit,
            Vec3 impactVelocity,
            double impactMass,
            Optional<BlockMassSnapshot> destroyedBlock,
            ProjectileHitEvent.ImpactResult impactResult
    ) {
        ProjectileEvents.postHit(new ProjectileHitEvent(
                context.level(),
                context.projectile().id(),
                impactVelocity,
                hit.localLocation(),
                hit.worldLocation(),
                hit.worldNormal(),
                hit.bodyId(),
                destroyedBlock,
                impactMass,
                hit.isBodyHit() ? ProjectileHitEvent.Kind.BODY_BLOCK : ProjectileHitEvent.Kind.WORLD_BLOCK,
                impactResult
        ));
    }

    /**
     * Entity hits fill both position slots with the world location. They always post Kind.ENTITY
     * with ENTITY_HIT, whatever the velocity or mass.
     */
    public static void postEntityHit(ProjectileServerContext<?> context, ShaolibEntityHitResult hit, Vec3 impactVelocity, double impactMass) {
        ProjectileEvents.postHit(new ProjectileHitEvent(
                context.level(),
                context.projectile().id(),
                impactVelocity,
                hit.worldLocation(),
                hit.worldLocation(),
                hit.worldNormal(),
                Optional.empty(),
                impactMass,
                ProjectileHitEvent.Kind.ENTITY,
                ProjectileHitEvent.ImpactResult.ENTITY_HIT
        ));
    }

    /**
     * Maps each kinematics constant one-to-one. Because this switch expression has no default,
     * adding a MunitionImpactKinematics constant will not compile until it is mapped here.
     */
    private static ProjectileHitEvent.ImpactResult toImpactResult(MunitionImpactKinematics kinematics) {
        return switch (kinematics) {
            case PENETRATE -> ProjectileHitEvent.ImpactResult.PENETRATE;
            case BOUNCE -> ProjectileHitEvent.ImpactResult.BOUNCE;
            case STOP -> ProjectileHitEvent.ImpactResult.STOP;
            case EMBED -> ProjectileHitEvent.ImpactResult.EMBED;
            case UNCERTAIN -> ProjectileHitEvent.ImpactResult.UNCERTAIN;
        };
    }

    /**
     * The hit is empty only for MISS. UNCERTAIN and LIVE_UNAVAILABLE carry the broad or narrow
     * result that produced them, and LIVE_HIT carries either a narrow hit or a broad hit the
     * policy accepted.
     */
    public record LiveClip(LiveClipStatus status, Optional<ShaolibBlockHitResult> hit) {
        public static LiveClip miss() {
            return new LiveClip(LiveClipStatus.MISS, Optional.empty());
        }

        public static LiveClip unavailable(ShaolibBlockHitResult hit) {
            return new LiveClip(LiveClipStatus.LIVE_UNAVAILABLE, Optional.of(hit));
        }

        public static LiveClip uncertain(ShaolibBlockHitResult hit) {
            return new LiveClip(LiveClipStatus.UNCERTAIN, Optional.of(hit));
        }

        public static LiveClip hit(ShaolibBlockHitResult hit) {
            return new LiveClip(LiveClipStatus.LIVE_HIT, Optional.of(hit));
        }
    }

    /**
     * LIVE_UNAVAILABLE means live data could not settle the segment. UNCERTAIN means a cast
     * stopped as uncertain. LIVE_HIT covers policy-accepted broad hits as well as narrow ones.
     */
    public enum LiveClipStatus {
        MISS,
        LIVE_UNAVAILABLE,
        UNCERTAIN,
        LIVE_HIT
    }
}
