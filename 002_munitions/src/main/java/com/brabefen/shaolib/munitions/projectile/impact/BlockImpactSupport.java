/*
 * Server-side helpers for projectile impacts on blocks: a break-cost estimate and a guarded
 * destroy attempt. Both read the block only through liveBlockState, which answers only for
 * live-world hits at loaded positions. Hits on a body are resolved to the body's local block
 * position, and hits on the world use the world position. The destroy attempt runs its checks in a
 * fixed order and returns an empty result at the first one that fails.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

import com.brabefen.shaolib.api.block.BlockDamagePermissions;
import com.brabefen.shaolib.api.block.BlockMassSnapshot;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.debug.ShaolibDebugTraceScope;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.api.penetration.ProjectilePenetrationBlockDestroyEvent;
import com.brabefen.shaolib.munitions.api.penetration.ProjectilePenetrationEvents;
import com.brabefen.shaolib.munitions.config.ShaolibMunitionsConfigs;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockImpactSupport {
    private BlockImpactSupport() {
    }

    /**
     * Returns infinity when the block can't be read or is unbreakable, and 0 for air. Otherwise it
     * returns a clamped hardness term plus an incidence term.
     */
    public static double breakCost(
            ProjectileServerContext<?> context,
            ShaolibBlockHitResult hit,
            double effectiveIncidence
    ) {
        Optional<BlockState> state = liveBlockState(context, hit);
        if (state.isEmpty()) {
            return Double.POSITIVE_INFINITY;
        }
        if (state.orElseThrow().isAir()) {
            return 0.0;
        }
        BlockPos blockPos = impactedBlockPos(hit);

        float destroySpeed = state.orElseThrow().getDestroySpeed(context.level(), blockPos);
        if (destroySpeed < 0.0F) {
            return Double.POSITIVE_INFINITY;
        }
        // Example: destroy speed 1.5 gives 0.27. A speed of 0 is raised to 0.08, and a speed of 50
        // (raw 9.0) is capped at 4.0.
        double hardnessCost = Math.clamp(destroySpeed * 0.18, 0.08, 4.0);
        // Lower incidence adds cost: 1.0 adds nothing and 0.0 adds 0.35, so speed 1.5 at incidence
        // 0 costs 0.62.
        return hardnessCost + (1.0 - effectiveIncidence) * 0.35;
    }

    /**
     * Checks live state, unbreakability, permissions and a cancellable event, in that order,
     * before touching the world. Each rejection is logged with its reason and yields an empty
     * result.
     */
    public static BlockDestructionResult tryDestroyImpactedBlock(
            ProjectileServerContext<?> context,
            ShaolibBlockHitResult hit
    ) {
        Optional<BlockState> state = liveBlockState(context, hit);
        if (state.isEmpty() || state.orElseThrow().isAir()) {
            logDestroy(context, hit, "skip-no-live-block", state.map(BlockState::toString).orElse("unavailable"));
            return BlockDestructionResult.none();
        }
        BlockPos blockPos = impactedBlockPos(hit);
        BlockState blockState = state.orElseThrow();
        // A negative destroy speed marks an unbreakable block; it is logged with the same reason
        // as a permission denial.
        if (blockState.getDestroySpeed(context.level(), blockPos) < 0.0F) {
            logDestroy(context, hit, "skip-protected", blockState.toString());
            return BlockDestructionResult.none();
        }
        if (!BlockDamagePermissions.canDestroyImpactedBlock(context.level(), hit, blockPos)) {
            logDestroy(context, hit, "skip-protected", blockState.toString());
            return BlockDestructionResult.none();
        }

        // Listeners get the projectile's velocity and impact mass and may cancel before anything
        // changes.
        ProjectilePenetrationBlockDestroyEvent event = ProjectilePenetrationEvents.postBlockDestroy(new ProjectilePenetrationBlockDestroyEvent(
                context.level(),
                context.projectile().id(),
                hit,
                blockPos,
                blockState,
                hit.bodyId(),
                context.projectile().velocity(),
                impactMass(context)
        ));
        if (event.isCanceled()) {
            logDestroy(context, hit, "skip-event-canceled", blockState.toString());
            return BlockDestructionResult.none();
        }

        // Captured before destroyBlock because afterwards the position no longer holds this block.
        BlockMassSnapshot snapshot = BlockMassSnapshot.capture(context.level(), blockPos, blockState, hit.bodyId());
        boolean destroyed;
        try (var ignored = ShaolibDebugTraceScope.open(
                "munition-block-destroy",
                "projectile=" + context.projectile().id() + ",type=" + context.projectile().type().id()
        )) {
            // Drops are requested only for world hits, never for hits on a body.
            destroyed = context.level().destroyBlock(blockPos, !hit.isBodyHit());
        }
        logDestroy(context, hit, destroyed ? "destroyed" : "destroy-failed", blockState.toString());
        return destroyed
                ? BlockDestructionResult.destroyed(snapshot)
                : BlockDestructionResult.none();
    }

    /**
     * Body hits use the position local to the body, not the world position.
     */
    public static BlockPos impactedBlockPos(ShaolibBlockHitResult hit) {
        return hit.isBodyHit() ? hit.localBlockPos() : hit.getBlockPos();
    }

    private static double impactMass(ProjectileServerContext<?> context) {
        // States that don't track durability mass report 0.
        return context.state() instanceof DurabilityMassMunitionState state ? state.durabilityMass() : 0.0;
    }

    /**
     * Empty for hits answered from a cache rather than the live world, and for unloaded positions,
     * so callers treat both as unavailable.
     */
    public static Optional<BlockState> liveBlockState(ProjectileServerContext<?> context, ShaolibBlockHitResult hit) {
        if (hit.querySource() != CacheQuerySource.LIVE_WORLD) {
            return Optional.empty();
        }
        BlockPos blockPos = impactedBlockPos(hit);
        if (!context.level().isLoaded(blockPos)) {
            return Optional.empty();
        }
        return Optional.of(context.level().getBlockState(blockPos));
    }

    private static void logDestroy(
            ProjectileServerContext<?> context,
            ShaolibBlockHitResult hit,
            String result,
            String state
    ) {
        // Returns early unless verbose block-destroy debugging is enabled in the server config.
        if (!ShaolibMunitionsConfigs.SERVER.debug.blockDestroyVerbose()) {
            return;
        }
        BlockPos blockPos = impactedBlockPos(hit);
        ShaolibMunitions.LOGGER.info(
                "[Shaolib-Munitions][block-destroy] projectile={} type={} result={} bodyHit={} body={} pos={} world={} state={}",
                context.projectile().id(),
                context.projectile().type().id(),
                result,
                hit.isBodyHit(),
                hit.bodyId().map(Object::toString).orElse("none"),
                blockPos.toShortString(),
                hit.worldLocation(),
                state
        );
    }
}
