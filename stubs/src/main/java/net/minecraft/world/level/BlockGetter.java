// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: read access to blocks, with the
// voxel raycast clip().
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /**
     * Walks the blocks the segment from..to passes through, in order, and returns the first hit
     * on a block shape or fluid shape chosen by the context (the nearer of the two within a
     * block). A miss points back along the ray at the block containing the end.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = from.subtract(to);
        BlockHitResult miss = BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
        if (from.equals(to)) {
            return miss;
        }
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int stepX = Mth.sign(dx);
        int stepY = Mth.sign(dy);
        int stepZ = Mth.sign(dz);
        // Fraction of the segment needed to cross one block along each axis, and to the next border.
        double spanX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double spanY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double spanZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double nextX = spanX * (stepX > 0 ? 1.0 - Mth.frac(from.x) : Mth.frac(from.x));
        double nextY = spanY * (stepY > 0 ? 1.0 - Mth.frac(from.y) : Mth.frac(from.y));
        double nextZ = spanZ * (stepZ > 0 ? 1.0 - Mth.frac(from.z) : Mth.frac(from.z));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        while (true) {
            BlockHitResult hit = clipBlock(context, pos.immutable());
            if (hit != null) {
                return hit;
            }
            if (nextX > 1.0 && nextY > 1.0 && nextZ > 1.0) {
                return miss;
            }
            if (nextX < nextY && nextX < nextZ) {
                x += stepX;
                nextX += spanX;
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += spanY;
            } else {
                z += stepZ;
                nextZ += spanZ;
            }
            pos.set(x, y, z);
        }
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        BlockHitResult block = context.getBlockShape(getBlockState(pos), this, pos).clip(context.getFrom(), context.getTo(), pos);
        BlockHitResult fluid = context.getFluidShape(getFluidState(pos), this, pos).clip(context.getFrom(), context.getTo(), pos);
        if (block == null || fluid == null) {
            return block == null ? fluid : block;
        }
        Vec3 from = context.getFrom();
        return from.distanceToSqr(block.getLocation()) <= from.distanceToSqr(fluid.getLocation()) ? block : fluid;
    }
}
