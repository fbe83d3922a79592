/*
 * Bundles everything a resistance modifier can inspect for one block of one body hit by an
 * explosion, and rejects nulls when it is built.
 */
package com.brabefen.shaolib.api.explosion;

import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public record BodyExplosionResistanceModifierContext(
        ServerLevel level,
        Explosion explosion,
        UUID bodyId,
        BlockPos blockPos,
        BlockState blockState,
        FluidState fluidState,
        double resistance,
        Optional<ProjectileTraceSnapshot> projectileTrace
) {

    /**
     * Every reference component is checked. resistance is a primitive double and has no range
     * check. projectileTrace must be an Optional, which may be empty but never null.
     */
    public BodyExplosionResistanceModifierContext {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(explosion, "explosion");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(blockPos, "blockPos");
        Objects.requireNonNull(blockState, "blockState");
        Objects.requireNonNull(fluidState, "fluidState");
        Objects.requireNonNull(projectileTrace, "projectileTrace");
    }
}
