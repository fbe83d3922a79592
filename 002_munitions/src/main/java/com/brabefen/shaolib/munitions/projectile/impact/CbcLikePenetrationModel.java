/*
 * Resolves one block hit for a projectile into a MunitionImpactOutcome, in the manner of Create
 * Big Cannons armor rules. resolve first returns early for uncertain hits, missing or air blocks,
 * slow shells and spent mass. It then weighs the block's toughness and hardness, scaled by any
 * body multiplier, against the shell's momentum and penetration. An unbroken block gets a chance
 * to bounce through tryBounce, and otherwise the shell stops in stopOnBlock. A broken block is
 * destroyed and the shell loses mass and speed. The shared state is the projectile's durability
 * mass, which each of these paths may rewrite, plus the penetration and ricochet counts, which are
 * only read.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

import com.brabefen.shaolib.api.block.BlockBodyResolverServices;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.cache.core.BlockSummary;
import com.brabefen.shaolib.munitions.api.penetration.BodyPenetrationResistanceModifierContext;
import com.brabefen.shaolib.munitions.api.penetration.BodyPenetrationResistanceModifierServices;
import com.brabefen.shaolib.munitions.config.properties.CbcLikeMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.projectile.effects.CbcMunitionEffectPipeline;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;

public final class CbcLikePenetrationModel {

    private CbcLikePenetrationModel() {
    }

    /**
     * The state type must carry server state, penetration counts and durability mass together,
     * because the penetrate, bounce and stop paths read or write all three.
     */
    public static <S extends ProjectileServerState & PenetratingMunitionState & DurabilityMassMunitionState> MunitionImpactOutcome resolve(
            ProjectileServerContext<S> context,
            ShaolibBlockHitResult hit,
            CbcLikeMunitionProperties properties
    ) {
        ProjectileInstance projectile = context.projectile();
        Vec3 velocity = projectile.velocity();
        MunitionPropertyComponents.BallisticsProperties ballistics = properties.ballistics();
        // Sets the configured mass only on first contact, so wear from earlier impacts carries
        // into this one.
        context.state().initializeDurabilityMass(ballistics.durabilityMass());
        double mass = context.state().durabilityMass();

        // A hit the raycast itself marks as uncertain passes through unjudged, with the current
        // velocity and mass recorded.
        if (hit.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
            return MunitionImpactOutcome.uncertain(hit, velocity, mass);
        }

        Optional<BlockState> blockState = BlockImpactSupport.liveBlockState(context, hit);
        // With no live block state to read, a solid cache hit still counts as a stop without
        // shatter; anything else stays uncertain.
        if (blockState.isEmpty()) {
            return acceptedCacheHit(hit)
                    ? MunitionImpactOutcome.stop(hit, false, velocity, mass)
                    : MunitionImpactOutcome.uncertain(hit, velocity, mass);
        }
        BlockState state = blockState.orElseThrow();
        // An air block at the hit point gives nothing to resist, so the outcome is deferred as
        // uncertain.
        if (state.isAir()) {
            return MunitionImpactOutcome.uncertain(hit, velocity, mass);
        }

        double speed = velocity.length();
        MunitionPropertyComponents.ImpactProperties impact = properties.impact();
        // These early stops leave durability mass untouched, unlike stopOnBlock, which zeroes it.
        if (speed < impact.stopSpeed()) {
            return MunitionImpactOutcome.stop(hit, false, velocity, mass);
        }
        if (mass <= MunitionImpactUtil.EPSILON) {
            return MunitionImpactOutcome.stop(hit, false, velocity, mass);
        }

        Vec3 direction = velocity.normalize();
        Vec3 normal = MunitionImpactUtil.safeNormal(hit.worldNormal());
        // Cosine between flight and the inward face normal, clamped at zero. For example, falling
        // straight down (0,-1,0) onto a top face (0,1,0) gives 1, and a grazing hit gives near 0.
        double incidence = Math.max(0.0, -direction.dot(normal));

        BlockPos blockPos = BlockImpactSupport.impactedBlockPos(hit);
        BlockArmorPropertiesProvider armor = BlockArmorPropertiesHandler.getProperties(state);
        // A negative destroy speed marks a block the game cannot break, and the config can also
        // forbid breaking blocks.
        boolean unbreakable = !impact.breakBlocks() || state.getDestroySpeed(context.level(), blockPos) < 0.0F;
        double toughness = Math.max(0.0, armor.toughness(context.level(), state, blockPos, true));
        double hardness = Math.max(0.0, armor.hardness(context.level(), state, blockPos, true));
        // Both armor values are scaled by the same body multiplier, which is 1.0 when the block
        // belongs to no body.
        double resistanceMultiplier = bodyResistanceMultiplier(context, hit, blockPos, state, toughness, hardness);
        toughness *= resistanceMultiplier;
        hardness *= resistanceMultiplier;

        // Shatter when block hardness beats shell penetration by more than shell toughness. For
        // example, with hardness 10 and penetration 4 the penalty is 6, which exceeds a toughness
        // of 5.
        double hardnessPenalty = hardness - ballistics.penetration();
        boolean shatter = hardnessPenalty > ballistics.toughness();
        double incidentVelocity = speed * incidence;
        // Extra speed above the threshold boosts momentum. For example, speed 5, threshold 3 and
        // scale 0.5 give 1 + 2 × 0.5 = 2.
        double bonusMomentum = 1.0 + Math.max(
                0.0,
                (speed - impact.minVelocityForPenetrationBonus()) * impact.penetrationBonusScale()
        );
        // For example, mass 2, speed 5, incidence 0.8 and bonus 2 give 2 × 4 × 2 = 16. Against
        // toughness 15 the toughness penalty is -1, so the block breaks.
        double momentum = mass * incidentVelocity * bonusMomentum;
        double toughnessPenalty = toughness - momentum;
        double durabilityPenalty = incidentVelocity <= MunitionImpactUtil.EPSILON
                ? 0.0
                : MunitionImpactUtil.durabilityPenalty(toughness, hardnessPenalty, incidentVelocity);
        // A hit with almost no speed into the face costs the whole mass on penetration, so
        // nextMass falls to zero.
        double penetrationDurabilityPenalty = incidentVelocity <= MunitionImpactUtil.EPSILON ? mass : durabilityPenalty;

        boolean canPenetrate = context.state().penetrations() < impact.maxPenetrations();
        // A block softer than smashToughness breaks whatever the momentum, but only while
        // penetrations remain and the block is breakable.
        boolean forceSmash = impact.smashToughness() > toughness;
        boolean blockBroken = canPenetrate && !unbreakable && (forceSmash || toughnessPenalty < 0.01);
        if (!blockBroken) {
            // When the block holds, a bounce is tried first, and stopOnBlock runs only if
            // tryBounce declines.
            Optional<MunitionImpactOutcome> bounce = tryBounce(
                    context,
                    properties,
                    hit,
                    state,
                    armor,
                    blockPos,
                    velocity,
                    normal,
                    incidence,
                    hardnessPenalty,
                    impact,
                    ballistics,
                    mass,
                    durabilityPenalty
            );
            if (bounce.isPresent()) {
                return bounce.orElseThrow();
            }
            return stopOnBlock(context, properties, hit, state, armor, blockPos, velocity, mass, shatter);
        }

        // The model may decide the block breaks yet destruction can still fail, and then the shell
        // stops here as if the block had held.
        BlockDestructionResult destruction = BlockImpactSupport.tryDestroyImpactedBlock(context, hit);
        if (!destruction.destroyed()) {
            return stopOnBlock(context, properties, hit, state, armor, blockPos, velocity, mass, shatter);
        }

        CbcMunitionEffectPipeline.playPenetration(
                context,
                properties.effects(),
                hit,
                state,
                armor,
                blockPos,
                velocity
        );
        // Mass never goes below zero, and the retained fraction that scales velocity is derived
        // from the mass before and after.
        double nextMass = Math.max(0.0, mass - penetrationDurabilityPenalty);
        context.state().setDurabilityMass(nextMass);
        double retained = MunitionImpactUtil.retainedAfterPenetration(mass, nextMass, impact);
        Vec3 nextVelocity = velocity.scale(retained);
        // The shell restarts from a point moved from the hit along its flight direction.
        Vec3 nextPosition = MunitionImpactUtil.penetrationReclipPosition(hit.worldLocation(), direction);
        return MunitionImpactOutcome.penetrate(
                hit,
                nextPosition,
                nextVelocity,
                true,
                shatter,
                velocity,
                mass,
                destruction.destroyedBlock()
        );
    }

    /**
     * A cache hit counts only when the raycast says HIT, the data did not come from the live
     * world, and the cached summary exists and is not AIR.
     */
    private static boolean acceptedCacheHit(ShaolibBlockHitResult hit) {
        return hit.shaolibType() == ShaolibHitResultType.HIT
                && hit.querySource() != CacheQuerySource.LIVE_WORLD
                && hit.summary().map(summary -> summary != BlockSummary.AIR).orElse(false);
    }

    private static <S extends ProjectileServerState & PenetratingMunitionState & DurabilityMassMunitionState> Optional<MunitionImpactOutcome> tryBounce(
            ProjectileServerContext<S> context,
            CbcLikeMunitionProperties properties,
            ShaolibBlockHitResult hit,
            BlockState blockState,
            BlockArmorPropertiesProvider armor,
            BlockPos blockPos,
            Vec3 velocity,
            Vec3 normal,
            double incidence,
            double hardnessPenalty,
            MunitionPropertyComponents.ImpactProperties impact,
            MunitionPropertyComponents.BallisticsProperties ballistics,
            double mass,
            double durabilityPenalty
    ) {
        // Any one of these failing means no bounce. Because incidence runs 0 to 1, a deflection of
        // 1 or more lets every angle bounce, and one near zero disables bouncing.
        if (!impact.canBounce()
                || context.state().ricochets() >= impact.maxRicochets()
                || ballistics.deflection() <= 1e-06
                || incidence > ballistics.deflection()) {
            return Optional.empty();
        }
        double bounceBonus = Math.max(1.0 - hardnessPenalty, 0.0);
        // For example, incidence 0.2 with deflection 0.5 gives 0.6, which beats a base of 0.3. A
        // hardness penalty of 0.5 halves this to 0.3, while a negative penalty raises the bonus
        // above 1.
        double bounceChance = Math.max(impact.baseBounceChance(), 1.0 - incidence / ballistics.deflection()) * bounceBonus;
        if (context.level().random.nextDouble() >= bounceChance) {
            return Optional.empty();
        }
        // Mirrors velocity across the face, v − 2(v·n)n, then keeps the configured fraction of it.
        Vec3 reflected = velocity.subtract(normal.scale(2.0 * velocity.dot(normal)))
                .scale(impact.bounceVelocityRetained());
        // A bounce too slow to keep flying is refused, and resolve then stops the shell.
        if (reflected.length() < impact.stopSpeed()) {
            return Optional.empty();
        }

        CbcMunitionEffectPipeline.playBounce(
                context,
                properties.effects(),
                hit,
                blockState,
                armor,
                blockPos,
                velocity,
                normal
        );
        // A bounce costs half the durability penalty a stop-side hit would compute, floored at
        // zero.
        context.state().setDurabilityMass(Math.max(0.0, mass - durabilityPenalty * 0.5));
        // Steps out along the new direction so the next trace does not start inside the same face.
        Vec3 nextPosition = hit.worldLocation().add(reflected.normalize().scale(impact.bounceExitDistance()));
        return Optional.of(MunitionImpactOutcome.bounce(hit, nextPosition, reflected, velocity, mass));
    }

    private static <S extends ProjectileServerState & DurabilityMassMunitionState> MunitionImpactOutcome stopOnBlock(
            ProjectileServerContext<S> context,
            CbcLikeMunitionProperties properties,
            ShaolibBlockHitResult hit,
            BlockState blockState,
            BlockArmorPropertiesProvider armor,
            BlockPos blockPos,
            Vec3 velocity,
            double impactMass,
            boolean shatter
    ) {
        CbcMunitionEffectPipeline.playStop(
                context,
                properties.effects(),
                hit,
                blockState,
                armor,
                blockPos,
                velocity
        );
        // A stop spends the shell completely, so any later resolve sees zero mass and stops at
        // once.
        context.state().setDurabilityMass(0.0);
        return MunitionImpactOutcome.stop(hit, shatter, velocity, impactMass);
    }

    private static double bodyResistanceMultiplier(
            ProjectileServerContext<?> context,
            ShaolibBlockHitResult hit,
            BlockPos blockPos,
            BlockState state,
            double toughness,
            double hardness
    ) {
        // Prefers the body id the hit already carries and looks one up by block position only when
        // it is absent.
        Optional<UUID> bodyId = hit.bodyId().or(() -> BlockBodyResolverServices.bodyId(context.level(), blockPos));
        if (bodyId.isEmpty()) {
            return 1.0;
        }
        return BodyPenetrationResistanceModifierServices.multiplier(new BodyPenetrationResistanceModifierContext(
                context.level(),
                context.projectile(),
                bodyId.orElseThrow(),
                hit,
                blockPos,
                state,
                toughness,
                hardness
        ));
    }
}
