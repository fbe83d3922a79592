/*
 * Process-wide holder for the block mass service. It starts at NOOP and is swapped by set. mass
 * validates its arguments, then asks the current service; an empty result means no mass is known.
 */
package com.brabefen.shaolib.api.block;

import java.util.Objects;
import java.util.OptionalDouble;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockMassQueryServices {
    /**
     * Marked volatile so that a service set during mod construction is visible to reads on other
     * threads.
     */
    private static volatile BlockMassQueries service = BlockMassQueries.NOOP;

    private BlockMassQueryServices() {
    }

    public static BlockMassQueries get() {
        return service;
    }

    public static void set(BlockMassQueries queries) {
        service = Objects.requireNonNull(queries, "queries");
    }

    public static OptionalDouble mass(BlockGetter level, BlockPos pos, BlockState state) {
        BlockMassQueries.validate(level, pos, state);
        return service.mass(level, pos, state);
    }
}
