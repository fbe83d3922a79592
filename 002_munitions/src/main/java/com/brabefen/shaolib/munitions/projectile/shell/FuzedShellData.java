/*
 * Defines the per-projectile data schema for fuzed shells: integer lifecycle state codes, packed
 * display colors, and accessors, each with a serializer, default value and sync policy. Every
 * accessor is defined on one shared builder and SCHEMA is built after them. The initialize methods
 * set spawn values, and the two predicates split the state codes into flying and terminal sets
 * that drive which tick the behavior runs.
 */
package com.brabefen.shaolib.munitions.projectile.shell;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataAccessor;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSerializers;
import com.brabefen.shaolib.api.projectile.data.ProjectileSyncPolicy;

import net.minecraft.world.phys.Vec3;

/**
 * Holds only constants and static helpers; the private constructor prevents instances.
 */
public final class FuzedShellData {
    /**
     * These codes are stored in STATE and synced as plain ints, so renumbering them changes what
     * existing values mean on both sides.
     */
    public static final int STATE_FLYING = 0;
    public static final int STATE_GROUNDED = 1;
    public static final int STATE_ARMED = 2;
    public static final int STATE_DETONATED = 3;
    public static final int STATE_HIT = 4;
    public static final int STATE_UNCERTAIN = 5;
    public static final int STATE_EMBEDDED = 6;
    public static final int STATE_RELEASED = 7;
    public static final int STATE_PENETRATED = 8;
    public static final int STATE_RICOCHET = 9;

    public static final int COLOR_AP = 0xDD_E4_F8_FF;
    public static final int COLOR_HE = 0xDD_FF_72_5E;
    public static final int COLOR_SHRAPNEL = 0xDD_FF_AA_5C;
    public static final int COLOR_SHRAPNEL_PELLET = 0xDD_FF_D4_A3;
    public static final int COLOR_GRAPESHOT = 0xDD_B7_C1_A5;
    public static final int COLOR_APHE_ROCKET = 0xDD_AE_C6_D8;
    /**
     * Aliases reuse another color: GROUNDED and EMBEDDED share the AP color, and PENETRATED shares
     * the HIT color.
     */
    public static final int COLOR_GROUNDED = COLOR_AP;
    public static final int COLOR_ARMED = 0xDD_FF_B0_2E;
    public static final int COLOR_DETONATED = 0xDD_FF_55_33;
    public static final int COLOR_HIT = 0xDD_9B_E7_FF;
    public static final int COLOR_UNCERTAIN = 0xDD_FF_D1_66;
    public static final int COLOR_EMBEDDED = COLOR_AP;
    public static final int COLOR_RELEASED = 0xDD_FF_7C_E5;
    public static final int COLOR_PENETRATED = COLOR_HIT;
    public static final int COLOR_RICOCHET = 0xDD_FF_DD_55;

    /**
     * Static fields initialize in textual order, so every define call must appear above the SCHEMA
     * field or its accessor will be missing from the built schema.
     */
    private static final ProjectileDataSchema.Builder SCHEMA_BUILDER = ProjectileDataSchema.builder();

    /**
     * Defaults to FLYING and syncs changes reliably, so clients see every state transition.
     */
    public static final ProjectileDataAccessor<Integer> STATE = SCHEMA_BUILDER.define(
            "state",
            ProjectileDataSerializers.INT,
            STATE_FLYING,
            ProjectileSyncPolicy.RELIABLE_DELTA
    );

    /**
     * Shells that never set a color show the HE color.
     */
    public static final ProjectileDataAccessor<Integer> COLOR = SCHEMA_BUILDER.define(
            "color",
            ProjectileDataSerializers.INT,
            COLOR_HE,
            ProjectileSyncPolicy.RELIABLE_DELTA
    );

    /**
     * Sent only at spawn, so later changes to the radius are not expected to reach clients.
     */
    public static final ProjectileDataAccessor<Float> RADIUS = SCHEMA_BUILDER.define(
            "radius",
            ProjectileDataSerializers.FLOAT,
            0.15F,
            ProjectileSyncPolicy.SPAWN_ONLY
    );

    /**
     * Stores the enum ordinal, so reordering ProjectileChunkLoadPolicy changes which policy a
     * stored value selects.
     */
    public static final ProjectileDataAccessor<Integer> LOAD_POLICY = SCHEMA_BUILDER.define(
            "load_policy",
            ProjectileDataSerializers.INT,
            ProjectileChunkLoadPolicy.IF_ALREADY_LOADED.ordinal(),
            ProjectileSyncPolicy.SPAWN_ONLY
    );

    /**
     * Synced with movement so the trail tracks velocity changes made by the behavior.
     */
    public static final ProjectileDataAccessor<net.minecraft.world.phys.Vec3> TRAIL_VELOCITY = SCHEMA_BUILDER.define(
            "trail_velocity",
            ProjectileDataSerializers.VEC3,
            Vec3.ZERO,
            ProjectileSyncPolicy.MOVEMENT
    );

    public static final ProjectileDataAccessor<Boolean> TRACER = SCHEMA_BUILDER.define(
            "tracer",
            ProjectileDataSerializers.BOOLEAN,
            false,
            ProjectileSyncPolicy.SPAWN_ONLY
    );

    /**
     * Guidance values default to zero vectors, full strength 1.0 and no terminal guidance, all
     * synced with movement.
     */
    public static final ProjectileDataAccessor<Vec3> GUIDANCE_TARGET_POSITION = SCHEMA_BUILDER.define(
            "guidance_target_position",
            ProjectileDataSerializers.VEC3,
            Vec3.ZERO,
            ProjectileSyncPolicy.MOVEMENT
    );

    public static final ProjectileDataAccessor<Vec3> GUIDANCE_TARGET_VELOCITY = SCHEMA_BUILDER.define(
            "guidance_target_velocity",
            ProjectileDataSerializers.VEC3,
            Vec3.ZERO,
            ProjectileSyncPolicy.MOVEMENT
    );

    public static final ProjectileDataAccessor<Vec3> GUIDANCE_TARGET_DIRECTION = SCHEMA_BUILDER.define(
            "guidance_target_direction",
            ProjectileDataSerializers.VEC3,
            Vec3.ZERO,
            ProjectileSyncPolicy.MOVEMENT
    );

    public static final ProjectileDataAccessor<Vec3> GUIDANCE_RAY_ORIGIN = SCHEMA_BUILDER.define(
            "guidance_ray_origin",
            ProjectileDataSerializers.VEC3,
            Vec3.ZERO,
            ProjectileSyncPolicy.MOVEMENT
    );

    public static final ProjectileDataAccessor<Vec3> GUIDANCE_RAY_DIRECTION = SCHEMA_BUILDER.define(
            "guidance_ray_direction",
            ProjectileDataSerializers.VEC3,
            Vec3.ZERO,
            ProjectileSyncPolicy.MOVEMENT
    );

    public static final ProjectileDataAccessor<Float> GUIDANCE_STRENGTH = SCHEMA_BUILDER.define(
            "guidance_strength",
            ProjectileDataSerializers.FLOAT,
            1.0F,
            ProjectileSyncPolicy.MOVEMENT
    );

    public static final ProjectileDataAccessor<Boolean> TERMINAL_GUIDANCE = SCHEMA_BUILDER.define(
            "terminal_guidance",
            ProjectileDataSerializers.BOOLEAN,
            false,
            ProjectileSyncPolicy.MOVEMENT
    );

    public static final ProjectileDataSchema SCHEMA = SCHEMA_BUILDER.build();

    private FuzedShellData() {
    }

    /**
     * Sets STATE to FLYING, stores the policy ordinal, seeds the trail with the current velocity
     * and clears spin; COLOR and RADIUS keep their schema defaults.
     */
    public static void initialize(ProjectileInstance projectile, ProjectileChunkLoadPolicy loadPolicy) {
        projectile.set(STATE, STATE_FLYING);
        projectile.set(LOAD_POLICY, loadPolicy.ordinal());
        projectile.set(TRAIL_VELOCITY, projectile.velocity());
        projectile.setAngularVelocity(Vec3.ZERO);
    }

    /**
     * Runs the base initialization first, then overrides color and radius.
     */
    public static void initialize(ProjectileInstance projectile, int color, float radius, ProjectileChunkLoadPolicy loadPolicy) {
        initialize(projectile, loadPolicy);
        projectile.set(COLOR, color);
        projectile.set(RADIUS, radius);
    }

    /**
     * ARMED, EMBEDDED and the terminal codes are excluded; RELEASED, PENETRATED and RICOCHET count
     * as flying because the shell is still moving freely.
     */
    public static boolean isFlyingState(int state) {
        return state == STATE_FLYING || state == STATE_RELEASED || state == STATE_PENETRATED || state == STATE_RICOCHET;
    }

    /**
     * ARMED and EMBEDDED belong to neither set, since the behavior gives each its own tick.
     */
    public static boolean isTerminalState(int state) {
        return state == STATE_GROUNDED || state == STATE_DETONATED || state == STATE_HIT || state == STATE_UNCERTAIN;
    }
}
