// Stand-in for the physics-body mod's dev.ryanhcode.sable.sublevel.ServerSubLevel: a server body
// with a mass and a linear velocity that moves it each tick (no rotation, no collisions).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public final class ServerSubLevel extends SubLevel {
    private final double mass;
    private final Vector3d velocity = new Vector3d();

    public ServerSubLevel(UUID uniqueId, ServerLevel level, BoundingBox3ic plotBounds, Pose3dc pose, double mass) {
        super(uniqueId, level, plotBounds, pose);
        this.mass = mass;
    }

    /**
     * Sum of the block masses.
     */
    public double mass() {
        return mass;
    }

    /**
     * World velocity in blocks per tick.
     */
    public Vector3d velocity() {
        return velocity;
    }

    public void tick() {
        lastPose().set(logicalPose());
        logicalPose().position().add(velocity);
    }
}
