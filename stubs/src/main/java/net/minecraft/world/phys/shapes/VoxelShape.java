// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a block-local shape kept as
// a list of boxes in 0..1 block coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /**
     * Clips the segment from..to against this shape placed at pos. A start inside the shape hits
     * at the start with inside=true; otherwise the nearest face entry wins; null when nothing is hit.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) {
            return null;
        }
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) {
            return null;
        }
        AABB.Hit best = null;
        for (AABB local : boxes) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            if (box.contains(from)) {
                return new BlockHitResult(from, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
            }
            AABB.Hit hit = box.entry(from, to);
            if (hit != null && (best == null || hit.fraction() < best.fraction())) {
                best = hit;
            }
        }
        return best == null ? null : new BlockHitResult(best.point(from, to), best.face(), pos, false);
    }
}
