// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider:
// how hard a block is against a cannon projectile.
package rbasamoyai.createbigcannons.block_armor_properties;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockArmorPropertiesProvider {
    /**
     * How much penetration a projectile needs not to lose mass (or shatter) on this block.
     */
    double hardness(Level level, BlockState state, BlockPos pos, boolean recurse);

    /**
     * How much momentum a projectile needs to break through this block.
     */
    double toughness(Level level, BlockState state, BlockPos pos, boolean recurse);

    /**
     * The block states at pos that a hit shows effects for; the block itself by default.
     */
    default List<BlockState> containedBlockStates(Level level, BlockState state, BlockPos pos, boolean recurse) {
        return List.of(state);
    }
}
