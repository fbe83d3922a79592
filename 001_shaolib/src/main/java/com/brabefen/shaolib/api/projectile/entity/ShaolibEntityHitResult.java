/*
 * Extends Minecraft's EntityHitResult with the details of a segment sweep: the entity's UUID, the
 * normal of the face struck, the inflated box that was tested, t along the segment, the squared
 * distance from start, and whether the sweep started inside the box. The constructor checks each
 * value before storing it, and the accessors only return the stored fields.
 */
package com.brabefen.shaolib.api.projectile.entity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ShaolibEntityHitResult extends EntityHitResult {

    private final UUID entityId;
    private final Vec3 worldNormal;
    private final AABB hitBox;
    private final double t;
    private final double distanceSqr;
    private final boolean startsInside;

    public ShaolibEntityHitResult(
        Entity entity,
        Vec3 worldLocation,
        Vec3 worldNormal,
        AABB hitBox,
        double t,
        double distanceSqr,
        boolean startsInside
    ) {
        // The null checks sit inside the super call because it must come first, so a null entity
        // fails there before getUUID is reached.
        super(
            Objects.requireNonNull(entity, "entity"),
            Objects.requireNonNull(worldLocation, "worldLocation")
        );

        // The UUID is read once, at construction.
        this.entityId = entity.getUUID();
        this.worldNormal = Objects.requireNonNull(worldNormal, "worldNormal");
        this.hitBox = Objects.requireNonNull(hitBox, "hitBox");

        // These bounds match what the queries produce, so their results always pass. Callers who
        // construct instances directly must supply t in [0, 1] and a finite, non-negative
        // distance.
        if (!Double.isFinite(t) || t < 0.0D || t > 1.0D) {
            throw new IllegalArgumentException("t must be finite and in [0, 1]");
        }
        if (!Double.isFinite(distanceSqr) || distanceSqr < 0.0D) {
            throw new IllegalArgumentException("distanceSqr must be finite and >= 0");
        }

        this.t = t;
        this.distanceSqr = distanceSqr;
        this.startsInside = startsInside;
    }

    public UUID entityId() {
        return entityId;
    }

    /**
     * Returns the point passed to the superclass constructor.
     */
    public Vec3 worldLocation() {
        return getLocation();
    }

    public Vec3 worldNormal() {
        return worldNormal;
    }

    public AABB hitBox() {
        return hitBox;
    }

    public double t() {
        return t;
    }

    public double distanceSqr() {
        return distanceSqr;
    }

    public boolean startsInside() {
        return startsInside;
    }
}
