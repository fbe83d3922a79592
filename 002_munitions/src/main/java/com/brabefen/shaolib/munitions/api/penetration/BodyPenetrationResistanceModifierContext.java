package com.brabefen.shaolib.munitions.api.penetration;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Context passed to a {@link BodyPenetrationResistanceModifier} when a block resists a projectile.
 *
 * @param level world being simulated
 * @param projectile projectile currently evaluating penetration
 * @param bodyId id of the body that was hit
 * @param hit current ray-hit metadata
 * @param blockPos hit block position
 * @param blockState block state being resisted
 * @param toughness block toughness
 * @param hardness block hardness
 */
public record BodyPenetrationResistanceModifierContext(
        ServerLevel level,
        ProjectileInstance projectile,
        UUID bodyId,
        ShaolibBlockHitResult hit,
        BlockPos blockPos,
        BlockState blockState,
        double toughness,
        double hardness
) {
    /**
     * Every reference component is required. Toughness and hardness are primitives with no range
     * check, so a modifier may receive any double, including NaN.
     */
    public BodyPenetrationResistanceModifierContext {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(projectile, "projectile");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(hit, "hit");
        Objects.requireNonNull(blockPos, "blockPos");
        Objects.requireNonNull(blockState, "blockState");
    }
}
