// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block.
// Every non-empty state is a full source of 8/9 block height, full height under the same fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    /** Surface height of a source block with no same fluid above. */
    private static final float SOURCE_HEIGHT = 8.0F / 9.0F;

    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return !isEmpty();
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return isEmpty() ? 0.0F : level.getFluidState(pos.above()).getType().isSame(fluid) ? 1.0F : SOURCE_HEIGHT;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        float height = getHeight(level, pos);
        return height <= 0.0F ? Shapes.empty() : height >= 1.0F ? Shapes.block() : Shapes.box(0, 0, 0, 1, height, 1);
    }

    public float getExplosionResistance() {
        return fluid.getExplosionResistance();
    }

    public BlockState createLegacyBlock() {
        return fluid.createLegacyBlock();
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
