/*
 * Immutable record of one block's position, state, owning body and mass, taken at a single moment.
 * None of its components may be null; absence is expressed with an empty Optional or
 * OptionalDouble.
 */
package com.brabefen.shaolib.api.block;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public record BlockMassSnapshot(
        BlockPos blockPos,
        BlockState blockState,
        Optional<UUID> bodyId,
        OptionalDouble mass) {
    public BlockMassSnapshot {
        // immutable() detaches the record from a mutable BlockPos, so later moves of the caller's
        // cursor cannot change the snapshot.
        blockPos = Objects.requireNonNull(blockPos, "blockPos").immutable();
        blockState = Objects.requireNonNull(blockState, "blockState");
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        mass = Objects.requireNonNull(mass, "mass");
    }

    /**
     * Looks up the mass through the installed BlockMassQueryServices at capture time, so the
     * stored mass reflects the service that was active at that moment.
     */
    public static BlockMassSnapshot capture(BlockGetter level, BlockPos blockPos, BlockState blockState, Optional<UUID> bodyId) {
        return new BlockMassSnapshot(
                blockPos,
                blockState,
                bodyId,
                BlockMassQueryServices.mass(level, blockPos, blockState));
    }

    /**
     * An unknown mass counts as 0.0. For example, summing snapshots of masses 2.0, empty and 3.0
     * gives 5.0.
     */
    public double massOrZero() {
        return mass.orElse(0.0D);
    }
}
