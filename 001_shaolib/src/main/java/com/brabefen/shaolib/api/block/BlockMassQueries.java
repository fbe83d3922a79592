package com.brabefen.shaolib.api.block;

import java.util.Objects;
import java.util.OptionalDouble;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Answers the mass of a block.
 */
@FunctionalInterface
public interface BlockMassQueries {
    /**
     * Knows no mass for any block.
     */
    BlockMassQueries NOOP = (level, pos, state) -> OptionalDouble.empty();

    /**
     * Returns the block's mass, or empty when no mass is known for it.
     */
    OptionalDouble mass(BlockGetter level, BlockPos pos, BlockState state);

    /**
     * Shared null check run before any lookup.
     */
    static void validate(BlockGetter level, BlockPos pos, BlockState state) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(state, "state");
    }
}
