// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler:
// the armour properties of each block. Without the mod's per-block data they are derived from the
// block itself: hardness is its destroy time (-1 for unbreakable), toughness its blast resistance.
package rbasamoyai.createbigcannons.block_armor_properties;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockArmorPropertiesHandler {
    private static final BlockArmorPropertiesProvider FROM_BLOCK = new BlockArmorPropertiesProvider() {
        @Override
        public double hardness(Level level, BlockState state, BlockPos pos, boolean recurse) {
            return state.getDestroySpeed(level, pos);
        }

        @Override
        public double toughness(Level level, BlockState state, BlockPos pos, boolean recurse) {
            return state.getBlock().getExplosionResistance();
        }
    };

    private BlockArmorPropertiesHandler() {
    }

    public static BlockArmorPropertiesProvider getProperties(BlockState state) {
        Objects.requireNonNull(state, "state");
        return FROM_BLOCK;
    }
}
