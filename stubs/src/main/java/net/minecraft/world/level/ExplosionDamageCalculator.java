// Stand-in for Minecraft's net.minecraft.world.level.ExplosionDamageCalculator: decides blast
// resistance per block and damage per entity for an explosion.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ExplosionDamageCalculator {
    /**
     * The larger of the block's and the fluid's blast resistance; empty for air without fluid.
     */
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, FluidState fluid) {
        return state.isAir() && fluid.isEmpty()
                ? Optional.empty()
                : Optional.of(Math.max(state.getBlock().getExplosionResistance(), fluid.getExplosionResistance()));
    }

    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return true;
    }

    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return true;
    }

    /**
     * Damage at the entity: full at the centre, falling to 1 at twice the radius.
     */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        double diameter = explosion.radius() * 2.0;
        double impact = 1.0 - Math.sqrt(entity.distanceToSqr(explosion.center())) / diameter;
        return (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0);
    }
}
