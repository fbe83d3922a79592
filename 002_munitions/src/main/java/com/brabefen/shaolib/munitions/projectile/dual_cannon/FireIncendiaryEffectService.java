package com.brabefen.shaolib.munitions.projectile.dual_cannon;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Starts the incendiary shell's fires in the level: each air position whose centre lies within
 * fireRange blocks of the detonation point, with a sturdy top face below it for the fire to stand
 * on, catches fire with chance fireChance, drawn from the level's random.
 */
public final class FireIncendiaryEffectService implements IncendiaryEffectService {
    public static final IncendiaryEffectService INSTANCE = new FireIncendiaryEffectService();

    private FireIncendiaryEffectService() {
    }

    @Override
    public void ignite(ServerLevel level, Vec3 position, float fireChance, int fireRange) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        BlockPos center = BlockPos.containing(position);
        double rangeSqr = (double) fireRange * fireRange;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-fireRange, -fireRange, -fireRange),
                center.offset(fireRange, fireRange, fireRange))) {
            BlockPos below = pos.below();
            if (Vec3.atCenterOf(pos).distanceToSqr(position) <= rangeSqr
                    && level.getBlockState(pos).isAir()
                    && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                    && level.random.nextFloat() < fireChance) {
                level.setBlockAndUpdate(pos.immutable(), BaseFireBlock.getState(level, pos));
            }
        }
    }
}
