// Stand-in for the physics-body mod's dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle:
// impulses change a body's linear velocity by impulse / mass (no angular response).
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel subLevel;

    private RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = Objects.requireNonNull(subLevel, "subLevel");
    }

    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        return new RigidBodyHandle(subLevel);
    }

    /**
     * A body without mass cannot take impulses.
     */
    public boolean isValid() {
        return !subLevel.isRemoved() && subLevel.mass() > 0.0D;
    }

    /**
     * Both vectors are in plot coordinates; the point only matters for turning, which the
     * stand-in leaves out.
     */
    public void applyImpulseAtPoint(Vector3dc localPoint, Vector3dc localImpulse) {
        Vector3d worldImpulse = subLevel.logicalPose().transformNormal(localImpulse, new Vector3d());
        subLevel.velocity().fma(1.0D / subLevel.mass(), worldImpulse);
    }
}
