// Stand-in for the physics-body mod's dev.ryanhcode.sable.companion.math.Pose3d: a mutable body
// pose.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position;
    private final Quaterniond orientation;
    private final Vector3d rotationPoint;

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint) {
        this.position = new Vector3d(position);
        this.orientation = new Quaterniond(orientation);
        this.rotationPoint = new Vector3d(rotationPoint);
    }

    public Pose3d(Pose3dc pose) {
        this(pose.position(), pose.orientation(), pose.rotationPoint());
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    public Pose3d set(Pose3dc pose) {
        position.set(pose.position());
        orientation.set(pose.orientation());
        rotationPoint.set(pose.rotationPoint());
        return this;
    }
}
