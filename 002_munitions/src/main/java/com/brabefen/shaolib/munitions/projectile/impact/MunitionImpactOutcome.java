/*
 * Immutable result of one impact, built through a factory family per MunitionImpactKinematics
 * value. Each shorter overload delegates to a longer one, filling impactVelocity with Vec3.ZERO,
 * impactMass with 0.0 and the destroyed-block snapshot with empty. Only penetrate can report a
 * destroyed block or carry a snapshot, and only penetrate and stop can report shatter. Stop, embed
 * and uncertain pin nextPosition to the hit location with zero velocity. Bounce and penetrate take
 * the caller's next position and velocity.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

import com.brabefen.shaolib.api.block.BlockMassSnapshot;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.phys.Vec3;

public record MunitionImpactOutcome(
        MunitionImpactKinematics kinematics,
        ShaolibBlockHitResult hit,
        Vec3 nextPosition,
        Vec3 nextVelocity,
        boolean destroyedBlock,
        boolean shatter,
        Vec3 impactVelocity,
        double impactMass,
        Optional<BlockMassSnapshot> destroyedBlockSnapshot
) {
    /**
     * Every reference component is checked for null here, so even a direct constructor call can
     * never yield a null position, velocity, hit, kind or snapshot Optional.
     */
    public MunitionImpactOutcome {
        kinematics = Objects.requireNonNull(kinematics, "kinematics");
        hit = Objects.requireNonNull(hit, "hit");
        nextPosition = Objects.requireNonNull(nextPosition, "nextPosition");
        nextVelocity = Objects.requireNonNull(nextVelocity, "nextVelocity");
        impactVelocity = Objects.requireNonNull(impactVelocity, "impactVelocity");
        destroyedBlockSnapshot = Objects.requireNonNull(destroyedBlockSnapshot, "destroyedBlockSnapshot");
    }

    /**
     * Shortest form: no shatter, zero impact velocity, zero impact mass and an empty snapshot,
     * reached by three delegations.
     */
    public static MunitionImpactOutcome penetrate(
            ShaolibBlockHitResult hit,
            Vec3 nextPosition,
            Vec3 nextVelocity,
            boolean destroyedBlock
    ) {
        return penetrate(hit, nextPosition, nextVelocity, destroyedBlock, false);
    }

    public static MunitionImpactOutcome penetrate(
            ShaolibBlockHitResult hit,
            Vec3 nextPosition,
            Vec3 nextVelocity,
            boolean destroyedBlock,
            boolean shatter
    ) {
        return penetrate(hit, nextPosition, nextVelocity, destroyedBlock, shatter, Vec3.ZERO, 0.0);
    }

    /**
     * The caller chooses whether destroyedBlock is true, and the snapshot stays empty even when it
     * is.
     */
    public static MunitionImpactOutcome penetrate(
            ShaolibBlockHitResult hit,
            Vec3 nextPosition,
            Vec3 nextVelocity,
            boolean destroyedBlock,
            boolean shatter,
            Vec3 impactVelocity,
            double impactMass
    ) {
        return penetrate(
                hit,
                nextPosition,
                nextVelocity,
                destroyedBlock,
                shatter,
                impactVelocity,
                impactMass,
                Optional.empty()
        );
    }

    public static MunitionImpactOutcome penetrate(
            ShaolibBlockHitResult hit,
            Vec3 nextPosition,
            Vec3 nextVelocity,
            boolean destroyedBlock,
            boolean shatter,
            Vec3 impactVelocity,
            double impactMass,
            Optional<BlockMassSnapshot> destroyedBlockSnapshot
    ) {
        return new MunitionImpactOutcome(
                MunitionImpactKinematics.PENETRATE,
                hit,
                nextPosition,
                nextVelocity,
                destroyedBlock,
                shatter,
                impactVelocity,
                impactMass,
                destroyedBlockSnapshot
        );
    }

    /**
     * Bounce records neither destroyed block nor shatter, whatever the impact.
     */
    public static MunitionImpactOutcome bounce(ShaolibBlockHitResult hit, Vec3 nextPosition, Vec3 nextVelocity) {
        return bounce(hit, nextPosition, nextVelocity, Vec3.ZERO, 0.0);
    }

    public static MunitionImpactOutcome bounce(
            ShaolibBlockHitResult hit,
            Vec3 nextPosition,
            Vec3 nextVelocity,
            Vec3 impactVelocity,
            double impactMass
    ) {
        return new MunitionImpactOutcome(
                MunitionImpactKinematics.BOUNCE,
                hit,
                nextPosition,
                nextVelocity,
                false,
                false,
                impactVelocity,
                impactMass,
                Optional.empty()
        );
    }

    public static MunitionImpactOutcome stop(ShaolibBlockHitResult hit) {
        return stop(hit, false);
    }

    public static MunitionImpactOutcome stop(ShaolibBlockHitResult hit, boolean shatter) {
        return stop(hit, shatter, Vec3.ZERO, 0.0);
    }

    /**
     * The shell rests where it struck, with Vec3.ZERO as next velocity. Only the shatter flag and
     * impact data vary between stops.
     */
    public static MunitionImpactOutcome stop(ShaolibBlockHitResult hit, boolean shatter, Vec3 impactVelocity, double impactMass) {
        return new MunitionImpactOutcome(
                MunitionImpactKinematics.STOP,
                hit,
                hit.worldLocation(),
                Vec3.ZERO,
                false,
                shatter,
                impactVelocity,
                impactMass,
                Optional.empty()
        );
    }

    /**
     * Takes the same shape as stop but never reports shatter.
     */
    public static MunitionImpactOutcome embed(ShaolibBlockHitResult hit) {
        return embed(hit, Vec3.ZERO, 0.0);
    }

    public static MunitionImpactOutcome embed(ShaolibBlockHitResult hit, Vec3 impactVelocity, double impactMass) {
        return new MunitionImpactOutcome(
                MunitionImpactKinematics.EMBED,
                hit,
                hit.worldLocation(),
                Vec3.ZERO,
                false,
                false,
                impactVelocity,
                impactMass,
                Optional.empty()
        );
    }

    /**
     * Also parks the shell at the hit with zero velocity, leaving callers to decide what to do
     * with it.
     */
    public static MunitionImpactOutcome uncertain(ShaolibBlockHitResult hit) {
        return uncertain(hit, Vec3.ZERO, 0.0);
    }

    public static MunitionImpactOutcome uncertain(ShaolibBlockHitResult hit, Vec3 impactVelocity, double impactMass) {
        return new MunitionImpactOutcome(
                MunitionImpactKinematics.UNCERTAIN,
                hit,
                hit.worldLocation(),
                Vec3.ZERO,
                false,
                false,
                impactVelocity,
                impactMass,
                Optional.empty()
        );
    }
}
