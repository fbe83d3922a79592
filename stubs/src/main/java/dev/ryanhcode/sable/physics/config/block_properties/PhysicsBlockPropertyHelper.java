// Stand-in for the physics-body mod's
// dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper: block mass.
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class PhysicsBlockPropertyHelper {
    private PhysicsBlockPropertyHelper() {
    }

    /**
     * 1.0 for any block, 0.0 for air.
     */
    public static double getMass(BlockGetter level, BlockPos pos, BlockState state) {
        return state.isAir() ? 0.0D : 1.0D;
    }
}
