// Stand-in for the physics-body mod's dev.ryanhcode.sable.companion.math.JOMLConversion: vector
// conversion between the game's Vec3 and JOML.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class JOMLConversion {
    private JOMLConversion() {
    }

    public static Vector3d toJOML(Vec3 vector) {
        return new Vector3d(vector.x, vector.y, vector.z);
    }

    public static Vec3 toMojang(Vector3dc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }
}
