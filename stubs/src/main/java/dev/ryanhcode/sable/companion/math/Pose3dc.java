// Stand-in for the physics-body mod's dev.ryanhcode.sable.companion.math.Pose3dc: a read-only
// body pose. A plot point p maps to world as orientation * (p - rotationPoint) + position.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    /**
     * World position of the rotation point.
     */
    Vector3dc position();

    Quaterniondc orientation();

    /**
     * The point in plot coordinates the body turns about.
     */
    Vector3dc rotationPoint();

    default Vector3d transformPosition(Vector3dc position, Vector3d dest) {
        return orientation().transform(dest.set(position).sub(rotationPoint())).add(position());
    }

    default Vector3d transformPositionInverse(Vector3dc position, Vector3d dest) {
        return orientation().transformInverse(dest.set(position).sub(position())).add(rotationPoint());
    }

    default Vector3d transformNormal(Vector3dc normal, Vector3d dest) {
        return orientation().transform(dest.set(normal));
    }

    default Vector3d transformNormalInverse(Vector3dc normal, Vector3d dest) {
        return orientation().transformInverse(dest.set(normal));
    }

    default Vec3 transformPosition(Vec3 position) {
        return JOMLConversion.toMojang(transformPosition(JOMLConversion.toJOML(position), new Vector3d()));
    }

    default Vec3 transformPositionInverse(Vec3 position) {
        return JOMLConversion.toMojang(transformPositionInverse(JOMLConversion.toJOML(position), new Vector3d()));
    }

    default Vec3 transformNormal(Vec3 normal) {
        return JOMLConversion.toMojang(transformNormal(JOMLConversion.toJOML(normal), new Vector3d()));
    }

    /**
     * Writes the plot-to-world transform into dest.
     */
    default Matrix4d bakeIntoMatrix(Matrix4d dest) {
        Vector3dc pivot = rotationPoint();
        return dest.translation(position()).rotate(orientation()).translate(-pivot.x(), -pivot.y(), -pivot.z());
    }
}
