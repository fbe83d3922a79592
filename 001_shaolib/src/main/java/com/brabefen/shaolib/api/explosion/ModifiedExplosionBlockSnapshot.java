/*
 * Records one exploded block's position and state, along with the body that owns it and its mass
 * when known.
 */
package com.brabefen.shaolib.api.explosion;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record ModifiedExplosionBlockSnapshot(
        BlockPos blockPos,
        BlockState blockState,
        Optional<UUID> bodyId,
        OptionalDouble mass
) {

    public ModifiedExplosionBlockSnapshot {
        // immutable() pins the position, so a mutable BlockPos the caller reuses cannot change the
        // snapshot later.
        blockPos = Objects.requireNonNull(blockPos, "blockPos").immutable();
        blockState = Objects.requireNonNull(blockState, "blockState");
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        mass = Objects.requireNonNull(mass, "mass");
    }
}
