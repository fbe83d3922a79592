/*
 * Immutable snapshot of one body's render pose: a model-to-world matrix, its world-to-model
 * counterpart, an orientation quaternion and a sequence number. The JOML objects are copied when
 * the record is built and again whenever they are read. This keeps outside mutation from altering
 * a stored transform. The conversion methods read the internal copies directly and write into
 * caller-supplied destinations.
 */
package com.brabefen.shaolib.api.projectile.render;

import java.util.Objects;
import java.util.UUID;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record ProjectileBodyRenderTransform(
        UUID bodyId,
        Matrix4d modelToWorld,
        Matrix4d worldToModel,
        Quaterniond orientation,
        long sequence
) {

    /**
     * Accepts read-only JOML views and copies them into mutable instances. The canonical
     * constructor then copies them again.
     */
    public ProjectileBodyRenderTransform(
            UUID bodyId,
            Matrix4dc modelToWorld,
            Matrix4dc worldToModel,
            Quaterniondc orientation,
            long sequence
    ) {
        this(
                bodyId,
                new Matrix4d(Objects.requireNonNull(modelToWorld, "modelToWorld")),
                new Matrix4d(Objects.requireNonNull(worldToModel, "worldToModel")),
                new Quaterniond(Objects.requireNonNull(orientation, "orientation")),
                sequence
        );
    }

    /**
     * The defensive copies mean later changes to the caller's matrices or quaternion do not reach
     * this record. Note that the two matrices are stored as given, with no check that one inverts
     * the other.
     */
    public ProjectileBodyRenderTransform {
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        modelToWorld = new Matrix4d(Objects.requireNonNull(modelToWorld, "modelToWorld"));
        worldToModel = new Matrix4d(Objects.requireNonNull(worldToModel, "worldToModel"));
        orientation = new Quaterniond(Objects.requireNonNull(orientation, "orientation"));
    }

    /**
     * Returns a copy on each call, so mutating the result cannot alter the stored matrix. The same
     * holds for worldToModel and orientation.
     */
    @Override
    public Matrix4d modelToWorld() {
        return new Matrix4d(this.modelToWorld);
    }

    @Override
    public Matrix4d worldToModel() {
        return new Matrix4d(this.worldToModel);
    }

    @Override
    public Quaterniond orientation() {
        return new Quaterniond(this.orientation);
    }

    /**
     * Applies the full matrix including translation, writes the point into dest and returns dest.
     */
    public Vector3d modelToWorldPosition(Vector3dc modelPos, Vector3d dest) {
        Objects.requireNonNull(modelPos, "modelPos");
        Objects.requireNonNull(dest, "dest");
        return this.modelToWorld.transformPosition(modelPos, dest);
    }

    public Vector3d worldToModelPosition(Vector3dc worldPos, Vector3d dest) {
        Objects.requireNonNull(worldPos, "worldPos");
        Objects.requireNonNull(dest, "dest");
        return this.worldToModel.transformPosition(worldPos, dest);
    }

    /**
     * transformDirection ignores the translation column, so only rotation and scale reach the
     * direction.
     */
    public Vector3d modelToWorldDirection(Vector3dc modelDirection, Vector3d dest) {
        Objects.requireNonNull(modelDirection, "modelDirection");
        Objects.requireNonNull(dest, "dest");
        return this.modelToWorld.transformDirection(modelDirection, dest);
    }

    public Quaterniond modelToWorldOrientation(Quaterniondc modelOrientation, Quaterniond dest) {
        Objects.requireNonNull(modelOrientation, "modelOrientation");
        Objects.requireNonNull(dest, "dest");
        // dest is overwritten with orientation × modelOrientation, so the body rotation is applied
        // after the model's own rotation. The product is normalized to limit drift, and dest is
        // returned.
        return dest.set(this.orientation).mul(modelOrientation).normalize();
    }
}
