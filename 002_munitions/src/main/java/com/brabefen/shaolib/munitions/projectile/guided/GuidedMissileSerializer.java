/*
 * Saves and loads the guidance fields of GuidedMissileState in NBT, after the fuzed shell fields
 * handled by the superclass. Each optional vector is stored as a presence boolean plus an X/Y/Z
 * compound, and on load the boolean alone decides whether the state is set or cleared. Target
 * velocity and guidance strength are applied only when their keys exist; otherwise the state keeps
 * its current values. detonateIfArmed is never written; detonateOnceArmed falls back to a legacy
 * key.
 */
package com.brabefen.shaolib.munitions.projectile.guided;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.data.ProjectileSerializationContext;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public final class GuidedMissileSerializer<S extends GuidedMissileState> extends FuzedShellSerializer<S> {
    private static final String HAS_TARGET_POSITION_KEY = "HasTargetPosition";
    private static final String TARGET_POSITION_KEY = "TargetPosition";
    private static final String TARGET_VELOCITY_KEY = "TargetVelocity";
    private static final String HAS_TARGET_DIRECTION_KEY = "HasTargetDirection";
    private static final String TARGET_DIRECTION_KEY = "TargetDirection";
    private static final String HAS_GUIDANCE_RAY_KEY = "HasGuidanceRay";
    private static final String GUIDANCE_RAY_ORIGIN_KEY = "GuidanceRayOrigin";
    private static final String GUIDANCE_RAY_DIRECTION_KEY = "GuidanceRayDirection";
    private static final String GUIDANCE_STRENGTH_KEY = "GuidanceStrength";
    private static final String DETONATE_ONCE_ARMED_KEY = "DetonateOnceArmed";
    /**
     * Only ever read, and its value goes into detonateOnceArmed.
     */
    private static final String LEGACY_DETONATE_IF_ARMED_KEY = "DetonateIfArmed";

    @Override
    protected void saveAdditional(
            ProjectileSerializationContext context,
            ProjectileInstance projectile,
            S state,
            CompoundTag tag
    ) {
        // The superclass writes first, into the same tag, so the shell fields and the guidance
        // fields share one compound.
        super.saveAdditional(context, projectile, state, tag);
        tag.putBoolean(HAS_TARGET_POSITION_KEY, state.hasTargetPosition());
        // Vectors are written even when their flag is false; on load the flag decides whether the
        // stored vector is used.
        writeVec3(tag, TARGET_POSITION_KEY, state.targetPosition());
        writeVec3(tag, TARGET_VELOCITY_KEY, state.targetVelocity());
        tag.putBoolean(HAS_TARGET_DIRECTION_KEY, state.hasTargetDirection());
        writeVec3(tag, TARGET_DIRECTION_KEY, state.targetDirection());
        tag.putBoolean(HAS_GUIDANCE_RAY_KEY, state.hasGuidanceRay());
        writeVec3(tag, GUIDANCE_RAY_ORIGIN_KEY, state.guidanceRayOrigin());
        writeVec3(tag, GUIDANCE_RAY_DIRECTION_KEY, state.guidanceRayDirection());
        tag.putFloat(GUIDANCE_STRENGTH_KEY, state.guidanceStrength());
        tag.putBoolean(DETONATE_ONCE_ARMED_KEY, state.detonateOnceArmed());
    }

    @Override
    protected void loadAdditional(
            ProjectileSerializationContext context,
            ProjectileInstance projectile,
            S state,
            CompoundTag tag
    ) {
        super.loadAdditional(context, projectile, state, tag);
        // getBoolean returns false for an absent key, so a tag without the flag clears the target
        // position.
        if (tag.getBoolean(HAS_TARGET_POSITION_KEY)) {
            state.setTargetPosition(readVec3(tag, TARGET_POSITION_KEY));
        } else {
            state.clearTargetPosition();
        }
        // Without the key, the state keeps its current target velocity, which is Vec3.ZERO for a
        // new state.
        if (tag.contains(TARGET_VELOCITY_KEY)) {
            state.setTargetVelocity(readVec3(tag, TARGET_VELOCITY_KEY));
        }
        if (tag.getBoolean(HAS_TARGET_DIRECTION_KEY)) {
            state.setTargetDirection(readVec3(tag, TARGET_DIRECTION_KEY));
        } else {
            state.clearTargetDirection();
        }
        if (tag.getBoolean(HAS_GUIDANCE_RAY_KEY)) {
            // setGuidanceRay normalizes the loaded direction and clears the ray again if that
            // direction is near zero.
            state.setGuidanceRay(readVec3(tag, GUIDANCE_RAY_ORIGIN_KEY), readVec3(tag, GUIDANCE_RAY_DIRECTION_KEY));
        } else {
            state.clearGuidanceRay();
        }
        if (tag.contains(GUIDANCE_STRENGTH_KEY)) {
            // setGuidanceStrength clamps a stored negative value to 0.
            state.setGuidanceStrength(tag.getFloat(GUIDANCE_STRENGTH_KEY));
        }
        // A tag holding only DetonateIfArmed=true loads as detonateOnceArmed = true; a tag holding
        // neither key loads as false.
        if (tag.contains(DETONATE_ONCE_ARMED_KEY)) {
            state.setDetonateOnceArmed(tag.getBoolean(DETONATE_ONCE_ARMED_KEY));
        } else {
            // Fall back to the flag stored under the legacy key
            state.setDetonateOnceArmed(tag.getBoolean(LEGACY_DETONATE_IF_ARMED_KEY));
        }
    }

    /**
     * Each vector is stored as a nested compound holding three doubles.
     */
    private static void writeVec3(CompoundTag tag, String key, Vec3 value) {
        CompoundTag vector = new CompoundTag();
        vector.putDouble("X", value.x);
        vector.putDouble("Y", value.y);
        vector.putDouble("Z", value.z);
        tag.put(key, vector);
    }

    /**
     * An absent key yields an empty compound whose getDouble calls return 0, so the result is
     * Vec3.ZERO.
     */
    private static Vec3 readVec3(CompoundTag tag, String key) {
        CompoundTag vector = tag.getCompound(key);
        return new Vec3(
                vector.getDouble("X"),
                vector.getDouble("Y"),
                vector.getDouble("Z")
        );
    }
}
