// Stand-in for the physics-body mod's dev.ryanhcode.sable.companion.math.BoundingBox3ic: a
// read-only block box, bounds inclusive.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
