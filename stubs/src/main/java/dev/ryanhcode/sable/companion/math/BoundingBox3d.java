// Stand-in for the physics-body mod's dev.ryanhcode.sable.companion.math.BoundingBox3d: a mutable
// box in world space.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public class BoundingBox3d {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    /**
     * The box spanned by two corners in any order.
     */
    public BoundingBox3d(Vec3 a, Vec3 b) {
        this.minX = Math.min(a.x, b.x);
        this.minY = Math.min(a.y, b.y);
        this.minZ = Math.min(a.z, b.z);
        this.maxX = Math.max(a.x, b.x);
        this.maxY = Math.max(a.y, b.y);
        this.maxZ = Math.max(a.z, b.z);
    }

    /**
     * Grows this box by the amount on every side and returns it.
     */
    public BoundingBox3d expand(double amount) {
        minX -= amount;
        minY -= amount;
        minZ -= amount;
        maxX += amount;
        maxY += amount;
        maxZ += amount;
        return this;
    }

    /**
     * Grows this box to hold the point and returns it.
     */
    public BoundingBox3d include(Vec3 point) {
        minX = Math.min(minX, point.x);
        minY = Math.min(minY, point.y);
        minZ = Math.min(minZ, point.z);
        maxX = Math.max(maxX, point.x);
        maxY = Math.max(maxY, point.y);
        maxZ = Math.max(maxZ, point.z);
        return this;
    }

    /**
     * True when the boxes overlap or touch.
     */
    public boolean intersects(BoundingBox3d other) {
        return minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }
}
