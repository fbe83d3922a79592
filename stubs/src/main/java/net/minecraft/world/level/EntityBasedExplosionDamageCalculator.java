// Stand-in for Minecraft's net.minecraft.world.level.EntityBasedExplosionDamageCalculator: lets
// the exploding entity adjust each block's blast resistance.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Unlike the game's class, the source entity here adjusts resistance but cannot veto a block.
 */
public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
    private final Entity source;

    public EntityBasedExplosionDamageCalculator(Entity source) {
        this.source = source;
    }

    @Override
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, FluidState fluid) {
        return super.getBlockExplosionResistance(explosion, level, pos, state, fluid)
                .map(resistance -> source.getBlockExplosionResistance(explosion, level, pos, state, fluid, resistance));
    }
}
