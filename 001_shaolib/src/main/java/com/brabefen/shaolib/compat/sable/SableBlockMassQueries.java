/*
 * Supplies block mass from Sable's physics block properties, after the shared argument validation,
 * clamping negative values to zero.
 */
package com.brabefen.shaolib.compat.sable;

import com.brabefen.shaolib.api.block.BlockMassQueries;

import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;

import java.util.OptionalDouble;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class SableBlockMassQueries implements BlockMassQueries {
    public static final BlockMassQueries INSTANCE = new SableBlockMassQueries();

    private SableBlockMassQueries() {
    }

    @Override
    public OptionalDouble mass(BlockGetter level, BlockPos pos, BlockState state) {
        BlockMassQueries.validate(level, pos, state);
        // The result is always present; a negative mass from Sable becomes 0.0, so -2.5 yields
        // 0.0.
        return OptionalDouble.of(Math.max(0.0, PhysicsBlockPropertyHelper.getMass(level, pos, state)));
    }
}
