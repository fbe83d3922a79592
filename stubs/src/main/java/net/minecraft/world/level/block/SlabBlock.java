// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock: a bottom half slab that can
// hold water (state property waterlogged).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    private static final VoxelShape BOTTOM = Shapes.box(0, 0, 0, 1, 0.5, 1);

    public SlabBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected List<Property<?>> createStateProperties() {
        // Only waterlogged; Minecraft's slab also has a type property (top, bottom, double).
        return List.of(BlockStateProperties.WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Always the bottom half; Minecraft picks the shape by slab type.
        return BOTTOM;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.defaultFluidState()
                : Fluids.EMPTY.defaultFluidState();
    }
}
