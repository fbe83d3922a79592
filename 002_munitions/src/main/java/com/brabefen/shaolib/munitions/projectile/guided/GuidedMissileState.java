/*
 * Mutable guidance state for a single guided missile, extending the fuzed shell state. It holds an
 * optional target position, target direction and guidance ray, each with its own presence flag,
 * along with target velocity, guidance strength and two detonation request flags. The setters
 * reject nulls, leave a flag false when its direction is near zero, store the ray direction
 * normalized and keep strength non-negative. GuidedMissileBehavior reads this state every server
 * tick and GuidedMissileSerializer persists it.
 */
package com.brabefen.shaolib.munitions.projectile.guided;

import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public class GuidedMissileState extends FuzedShellState {
    /**
     * A separate flag is needed because Vec3.ZERO is also a valid target position.
     */
    private boolean hasTargetPosition;
    private Vec3 targetPosition = Vec3.ZERO;
    private Vec3 targetVelocity = Vec3.ZERO;
    private boolean hasTargetDirection;
    private Vec3 targetDirection = Vec3.ZERO;
    private boolean hasGuidanceRay;
    private Vec3 guidanceRayOrigin = Vec3.ZERO;
    private Vec3 guidanceRayDirection = Vec3.ZERO;
    /**
     * Starts at 1.0; the setter only ever clamps it at 0 from below.
     */
    private float guidanceStrength = 1.0F;
    /**
     * A standing request that the behavior honors on the first tick the missile is armed.
     */
    private boolean detonateOnceArmed;
    /**
     * A one-shot request that the behavior clears on the next tick, and that the serializer does
     * not save.
     */
    private boolean detonateIfArmed;

    public boolean hasTargetPosition() {
        return hasTargetPosition;
    }

    public Vec3 targetPosition() {
        return targetPosition;
    }

    public void setTargetPosition(Vec3 targetPosition) {
        this.targetPosition = Objects.requireNonNull(targetPosition, "targetPosition");
        hasTargetPosition = true;
    }

    public void clearTargetPosition() {
        targetPosition = Vec3.ZERO;
        hasTargetPosition = false;
    }

    public Vec3 targetVelocity() {
        return targetVelocity;
    }

    public void setTargetVelocity(Vec3 targetVelocity) {
        this.targetVelocity = Objects.requireNonNull(targetVelocity, "targetVelocity");
    }

    public boolean hasTargetDirection() {
        return hasTargetDirection;
    }

    public Vec3 targetDirection() {
        return targetDirection;
    }

    public void setTargetDirection(Vec3 targetDirection) {
        this.targetDirection = Objects.requireNonNull(targetDirection, "targetDirection");
        // The vector is stored as given, even a zero one, but the flag stays false then, so
        // guidanceDirection skips it.
        hasTargetDirection = targetDirection.lengthSqr() > MunitionProjectileUtil.DIRECTION_EPSILON;
    }

    public void clearTargetDirection() {
        targetDirection = Vec3.ZERO;
        hasTargetDirection = false;
    }

    public boolean hasGuidanceRay() {
        return hasGuidanceRay;
    }

    public Vec3 guidanceRayOrigin() {
        return guidanceRayOrigin;
    }

    public Vec3 guidanceRayDirection() {
        return guidanceRayDirection;
    }

    public void setGuidanceRay(Vec3 origin, Vec3 direction) {
        guidanceRayOrigin = Objects.requireNonNull(origin, "origin");
        Vec3 checkedDirection = Objects.requireNonNull(direction, "direction");
        // A valid direction is normalized, so (0,0,5) is stored as (0,0,1).
        if (checkedDirection.lengthSqr() > MunitionProjectileUtil.DIRECTION_EPSILON) {
            guidanceRayDirection = checkedDirection.normalize();
            hasGuidanceRay = true;
        } else {
            guidanceRayDirection = Vec3.ZERO;
            hasGuidanceRay = false;
        }
    }

    public void clearGuidanceRay() {
        guidanceRayOrigin = Vec3.ZERO;
        guidanceRayDirection = Vec3.ZERO;
        hasGuidanceRay = false;
    }

    public float guidanceStrength() {
        return guidanceStrength;
    }

    public void setGuidanceStrength(float guidanceStrength) {
        // Negative input becomes 0, so -2.0F is stored as 0.0F.
        this.guidanceStrength = Math.max(0.0F, guidanceStrength);
    }

    public boolean detonateOnceArmed() {
        return detonateOnceArmed;
    }

    public void requestDetonateOnceArmed() {
        detonateOnceArmed = true;
    }

    public void cancelDetonateOnceArmed() {
        detonateOnceArmed = false;
    }

    public void setDetonateOnceArmed(boolean detonateOnceArmed) {
        this.detonateOnceArmed = detonateOnceArmed;
    }

    public boolean detonateIfArmed() {
        return detonateIfArmed;
    }

    public void requestDetonateIfArmed() {
        detonateIfArmed = true;
    }

    public void cancelDetonateIfArmed() {
        detonateIfArmed = false;
    }

    public void setDetonateIfArmed(boolean detonateIfArmed) {
        this.detonateIfArmed = detonateIfArmed;
    }
}
