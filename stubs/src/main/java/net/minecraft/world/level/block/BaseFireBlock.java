// Stand-in for Minecraft's net.minecraft.world.level.block.BaseFireBlock: fire, a block without
// collision that stands on the block below it. getState gives the fire placed at a position.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) {
        super(properties.noCollission().instabreak());
    }

    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return Blocks.FIRE.defaultBlockState();
    }
}
